/*
 * Orders products by retail price, highest first, because b is compared before a.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

class RetailPriceDescendingComparator<T> : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.retailPrice, a.retailPrice)
}
