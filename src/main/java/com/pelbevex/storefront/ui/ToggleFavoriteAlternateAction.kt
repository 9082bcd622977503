/*
 * Adapts toggleFavorite to a file-private (StoreProduct) -> Unit, capturing the favorites map and
 * the local store once; it behaves exactly like ToggleFavoriteAction.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreProduct

private class ToggleFavoriteAlternateAction(
    private val favorites: SnapshotStateMap<String, Boolean>,
    private val localStore: StoreLocalStore,
) : (StoreProduct) -> Unit {
    override fun invoke(product: StoreProduct) {
        storeShellToggleFavorite(favorites, localStore, product)
    }
}
