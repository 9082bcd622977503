/*
 * Orders products by quantity, smallest first, through compareValues.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class ProductQuantityComparator<T> : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(a.quantity, b.quantity)
}
