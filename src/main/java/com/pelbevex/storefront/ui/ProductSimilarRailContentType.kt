/*
 * Maps a lazy-list index to the content type computed for the product at that position; a null
 * result is returned unchanged.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

private class ProductSimilarRailContentType(
    private val contentType: (StoreProduct) -> Any?,
    private val items: List<StoreProduct>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
