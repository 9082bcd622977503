/*
 * Wraps the favorite toggle as a (StoreProduct) -> Unit callback, forwarding the captured
 * favorites map and local store, plus the product, to storeShellToggleFavorite.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreProduct

private class ToggleFavoriteAction2(
    private val favorites: SnapshotStateMap<String, Boolean>,
    private val local: StoreLocalStore,
) : (StoreProduct) -> Unit {
    override fun invoke(product: StoreProduct) {
        storeShellToggleFavorite(
            favorites = favorites,
            local = local,
            product = product,
        )
    }
}
