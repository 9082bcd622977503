/*
 * Adapts a per-product quantity callback to the single-argument form the stepper calls, by
 * supplying the product code.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product

internal class PurchaseQuantityChange(
    private val onQuantity: (String, Double) -> Unit,
    private val product: Product,
) : (Double) -> Unit {
    override fun invoke(quantity: Double) {
        onQuantity(product.code, quantity)
    }
}
