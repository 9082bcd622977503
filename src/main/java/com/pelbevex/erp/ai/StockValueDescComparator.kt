/*
 * Orders products by quantity times cost, highest stock value first.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

private class StockValueDescComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int =
        compareValues(b.quantity * b.cost, a.quantity * a.cost)
}
