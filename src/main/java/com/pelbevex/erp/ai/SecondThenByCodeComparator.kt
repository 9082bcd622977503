/*
 * Applies the supplied product comparator first, then orders the products it rates equal by code
 * in ascending order.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class SecondThenByCodeComparator<T>(
    private val primary: Comparator<Product>
) : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int {
        val base = primary.compare(a, b)
        return if (base != 0) base else compareValues(a.code, b.code)
    }
}
