/*
 * Delegates to the given product comparator and orders by code ascending only when it returns
 * zero.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class ThenByCodeComparator<T>(private val primary: Comparator<Product>) : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int {
        val base = primary.compare(a, b)
        return if (base != 0) base else compareValues(a.code, b.code)
    }
}
