/*
 * Gives the same descending score order as StoreProductScoreComparator, scoring both products
 * against the live query text.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

// Orders products by descending natural search score for the current query
internal class StoreProductScoreComparatorCopy(
    private val query: androidx.compose.runtime.MutableState<String>,
) : Comparator<StoreProduct> {
    /**
     * Passing b's score first makes higher scores sort earlier, and equal scores compare as zero.
     */
    override fun compare(a: StoreProduct, b: StoreProduct): Int =
        compareValues(
            naturalProductSearchScore(b, query.value),
            naturalProductSearchScore(a, query.value),
        )
}
