/*
 * Binds one product to the open callback, giving a list item a no-argument click handler.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

private class ProductOpenAction(
    private val onOpenProduct: (StoreProduct) -> Unit,
    private val item: StoreProduct,
) : () -> Unit {
    override fun invoke() {
        onOpenProduct(item)
    }
}
