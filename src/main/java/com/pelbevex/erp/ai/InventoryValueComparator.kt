/*
 * Orders products by stock value (quantity times cost), largest first: 10 units at 5.0 beat 4
 * units at 10.0.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

import java.util.Comparator

class InventoryValueComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as Product).quantity * b.cost,
            (a as Product).quantity * a.cost)
    }
}
