/*
 * Sorts products so that higher naturalProductSearchScore values for the current query come first.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

// Orders products by descending natural search score for the current query
internal class StoreProductScoreComparator(
    private val query: androidx.compose.runtime.MutableState<String>,
) : Comparator<StoreProduct> {
    /**
     * b is scored before a, which reverses the order. The query is read again on every comparison.
     */
    override fun compare(a: StoreProduct, b: StoreProduct): Int =
        compareValues(
            naturalProductSearchScore(b, query.value),
            naturalProductSearchScore(a, query.value),
        )
}
