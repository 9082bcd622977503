/*
 * Turns the favorite toggle into a (StoreProduct) -> Unit callback that sends the captured
 * favorites map and local store, with the given product, to storeShellToggleFavorite.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreProduct

private class ToggleFavoriteAction(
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
