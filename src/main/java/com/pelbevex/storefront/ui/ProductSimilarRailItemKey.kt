/*
 * Maps a lazy-list index to the key of the product at that position in the list it holds.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

private class ProductSimilarRailItemKey(
    private val key: (StoreProduct) -> Any,
    private val items: List<StoreProduct>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
