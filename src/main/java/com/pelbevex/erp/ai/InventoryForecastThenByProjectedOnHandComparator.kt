/*
 * Keeps a base ordering of inventory projections and settles its ties by projected on-hand
 * quantity, smallest first.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class InventoryForecastThenByProjectedOnHandComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        return if (baseResult != 0) {
            baseResult
        } else {
            // This is reached only when the base returns zero. Two projections tied by the base
            // with on-hand values of 3 and 8 sort 3 first.
            compareValues((a as PelbevexForecastingEngine.InventoryProjection).projectedOnHand,
                (b as PelbevexForecastingEngine.InventoryProjection).projectedOnHand)
        }
    }
}
