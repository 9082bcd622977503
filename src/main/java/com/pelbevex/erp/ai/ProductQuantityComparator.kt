/*
 * Orders items by Product quantity, smallest first; an item that is not a Product throws on the
 * cast.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class ProductQuantityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as Product).quantity, (b as Product).quantity)
}
