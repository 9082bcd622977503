/*
 * Sorts products ascending by quantity less reorder level, so negative gaps come first.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.Product

private class InventoryFindingGapComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int =
        compareValues(a.quantity - a.reorderLevel, b.quantity - b.reorderLevel)
}
