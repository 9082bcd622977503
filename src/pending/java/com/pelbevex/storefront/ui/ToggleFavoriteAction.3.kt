/*
 * Turns toggleFavorite into a (StoreProduct) -> Unit over one favorites map and one local store,
 * both captured at construction.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreProduct

private class ToggleFavoriteAction(
    private val favorites: SnapshotStateMap<String, Boolean>,
    private val localStore: StoreLocalStore,
) : (StoreProduct) -> Unit {
    override fun invoke(product: StoreProduct) {
        // Every call uses the same map and store.
        toggleFavorite(favorites, localStore, product)
    }
}
