/*
 * Sorts products by quantity in ascending order with compareValues. A null quantity, if allowed,
 * sorts first.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.Product

import kotlin.comparisons.compareValues

// Lowest quantity first.
class DesktopDashboardProjectionInventoryComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(a.quantity, b.quantity)
}
