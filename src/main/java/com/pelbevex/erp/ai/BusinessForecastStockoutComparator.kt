/*
 * Orders inventory projections by stockout days ascending. compareValues treats null as smallest,
 * so projections without a value come first.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class BusinessForecastStockoutComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as PelbevexForecastingEngine.InventoryProjection).stockoutDays,
                    (b as PelbevexForecastingEngine.InventoryProjection).stockoutDays)
}
