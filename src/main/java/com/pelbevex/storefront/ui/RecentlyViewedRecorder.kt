/*
 * Records the selected product's code as viewed in the local store and publishes the list that
 * store returns to recentlyViewed.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.MutableState
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreProduct

internal fun recordRecentlyViewed(
    selectedProduct: MutableState<StoreProduct?>,
    local: StoreLocalStore,
    recentlyViewed: MutableState<List<String>>,
) {
    // With no selection, a null code or a blank code, nothing is recorded and the list stays
    // unchanged.
    selectedProduct.value?.code?.takeIf { it.isNotBlank() }?.let { code ->
        recentlyViewed.value = local.recordViewed(code)
    }
}
