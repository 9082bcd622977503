/*
 * Orders inventory projections so that the soonest stockout comes first.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class InventoryForecastStockoutComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // A null day count becomes Double.MAX_VALUE, so projections without one sort last rather
        // than first.
        return compareValues((a as PelbevexForecastingEngine.InventoryProjection).stockoutDays ?: Double.MAX_VALUE,
            (b as PelbevexForecastingEngine.InventoryProjection).stockoutDays ?: Double.MAX_VALUE)
    }
}
