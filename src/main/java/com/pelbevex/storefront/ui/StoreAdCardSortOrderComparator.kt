/*
 * Sorts ad cards so that smaller sortOrder values come first.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreAdCard

// Orders ad cards by ascending sort order
internal class StoreAdCardSortOrderComparator : Comparator<StoreAdCard> {
    /**
     * Equal sortOrder values compare as zero.
     */
    override fun compare(a: StoreAdCard, b: StoreAdCard): Int =
        compareValues(a.sortOrder, b.sortOrder)
}
