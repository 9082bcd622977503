/*
 * Binds one product to the open callback, giving a no-argument action for clicks.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

private class OpenProductAction(private val onOpenProduct: (StoreProduct) -> Unit, private val product: StoreProduct) : () -> Unit {
    override fun invoke() = onOpenProduct(product)
}
