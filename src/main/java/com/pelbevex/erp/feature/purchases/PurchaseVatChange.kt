/*
 * Binds a product's code to a VAT callback and forwards the pill's value without rescaling.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product

internal class PurchaseVatChange(
    private val onVat: (String, Double) -> Unit,
    private val product: Product,
) : (Double) -> Unit {
    override fun invoke(vat: Double) {
        onVat(product.code, vat)
    }
}
