/*
 * Holds a store slug, product, currency, coroutine scope, context and notice callback so a
 * no-argument click handler can later pass them all to shareProduct.
 */
package com.pelbevex.storefront.ui

import android.content.Context
import com.pelbevex.storefront.model.StoreProduct
import kotlinx.coroutines.CoroutineScope

private class ShareProductAction(
    private val storeSlug: String,
    private val product: StoreProduct,
    private val scope: CoroutineScope,
    private val context: Context,
    private val currency: String,
    private val onNotice: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        shareProduct(storeSlug, product, scope, context, currency, onNotice)
    }
}
