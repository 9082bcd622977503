/*
 * Holds one purchase line whose unit and VAT rate come from the product unless given, and whose
 * subtotal is quantity times unit cost.
 */
package com.pelbevex.erp.data.model

import kotlin.ranges.coerceAtLeast

/**
 * A purchase line for [product].
 *
 * The unit defaults to the purchase unit, then the base unit, then the
 * product's unit; the VAT rate defaults to the product's tax rate (never
 * negative) when the product is taxed, otherwise zero.
 */
data class PurchaseDraftLine(
    val product: Product,
    val quantity: Double,
    val unitCost: Double,
    val unit: String = product.purchaseUnit?.takeIf { it.isNotBlank() }
        ?: product.baseUnit?.takeIf { it.isNotBlank() }
        ?: product.unit,
    val vatRate: Double = if (product.taxEnabled) product.taxRate.coerceAtLeast(0.0) else 0.0
) {
    // VAT is not included here: 4 × 2.5 gives 10.0 whatever vatRate is.
    val subtotal: Double get() = quantity * unitCost
}
