/*
 * Holds one scanned invoice line and its matched product, if any. It derives net, VAT and total,
 * counting a negative quantity or cost as zero.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product

data class ScannedPurchaseLine(
    val rawText: String,
    val rawName: String,
    val rawCode: String = "",
    val product: Product?,
    val unit: String,
    val quantity: Double,
    val unitCost: Double,
    val vatRate: Double,
    val recognizedVatAmount: Double? = null,
    val confidence: Double,
    val warnings: List<String> = emptyList(),
) {
    val net: Double get() = quantity.coerceAtLeast(0.0) * unitCost.coerceAtLeast(0.0)
    /**
     * The rate is a fraction clamped to 0..1, so net 100 at 0.15 gives 15 VAT.
     */
    val vat: Double get() = net * vatRate.coerceIn(0.0, 1.0)
    val total: Double get() = net + vat
}
