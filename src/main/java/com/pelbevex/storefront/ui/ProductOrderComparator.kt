/*
 * Orders products by their code's rank in the given map.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

private class ProductOrderComparator(
    private val order: Map<String, Int>,
) : Comparator<StoreProduct> {
    override fun compare(a: StoreProduct, b: StoreProduct): Int =
        compareValues(
            order[a.code] ?: Int.MAX_VALUE,
            order[b.code] ?: Int.MAX_VALUE,
        )
}
