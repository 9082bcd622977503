/*
 * Orders products by quantity times cost, largest first, so 3 × 2.0 sorts before 4 × 1.0.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class ProductValueComparator<T> : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.quantity * b.cost, a.quantity * a.cost)
}
