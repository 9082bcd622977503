/*
 * Orders products by retail price, highest first, because b's price goes on the left.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class SecondRetailPriceDescendingComparator<T> : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.retailPrice, a.retailPrice)
}
