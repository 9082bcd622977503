/*
 * Packages the favorite toggle as a (StoreProduct) -> Unit, handing the captured favorites map,
 * local store and given product to storeShellToggleFavorite.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelbevex.storefront.data.StoreLocalStore
import com.pelbevex.storefront.model.StoreProduct

private class ToggleFavoriteAction3(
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
