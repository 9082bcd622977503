/*
 * Orders stock needs by priority score, highest first. Because each element is cast, this only
 * works on lists of StockNeed.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class StockNeedPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(PelbevexFinancialOperationalPlanningEngine.priorityScore(b as PelbevexFinancialOperationalPlanningEngine.StockNeed),
            PelbevexFinancialOperationalPlanningEngine.priorityScore(a as PelbevexFinancialOperationalPlanningEngine.StockNeed))
    }
}
