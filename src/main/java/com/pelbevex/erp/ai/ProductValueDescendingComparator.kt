/*
 * Orders products by stock value (quantity times cost), largest first, by passing b before a.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class ProductValueDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val second = b as Product
        val first = a as Product
        return compareValues(second.quantity * second.cost, first.quantity * first.cost)
    }
}
