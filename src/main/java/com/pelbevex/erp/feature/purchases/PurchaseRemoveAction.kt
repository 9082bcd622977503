/*
 * Turns a remove-by-code callback into a no-argument action bound to one product's code.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product

internal class PurchaseRemoveAction(
    private val onRemove: (String) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() {
        onRemove(product.code)
    }
}
