/*
 * Orders products by quantity minus reorder level, those most short of reorder level first.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

private class InventoryRiskComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int =
        compareValues(a.quantity - a.reorderLevel, b.quantity - b.reorderLevel)
}
