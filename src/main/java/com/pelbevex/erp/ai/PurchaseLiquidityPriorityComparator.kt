/*
 * Sorts stock needs so the one with the highest priority score comes first.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class PurchaseLiquidityPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Passing b before a reverses the natural order: with scores 3 and 7, the need scoring 7
        // sorts first.
        return compareValues(PelbevexFinancialOperationalPlanningEngine.priorityScore(b as PelbevexFinancialOperationalPlanningEngine.StockNeed),
            PelbevexFinancialOperationalPlanningEngine.priorityScore(a as PelbevexFinancialOperationalPlanningEngine.StockNeed))
    }
}
