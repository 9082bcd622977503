/*
 * Binds a product's code to a cost callback and forwards each edited cost unchanged.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product

internal class PurchaseCostChange(
    private val onCost: (String, Double) -> Unit,
    private val product: Product,
) : (Double) -> Unit {
    override fun invoke(cost: Double) {
        onCost(product.code, cost)
    }
}
