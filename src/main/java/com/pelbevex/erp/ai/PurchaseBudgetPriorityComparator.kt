/*
 * Orders stock needs by their engine priority score with the highest score first; any element that
 * is not a StockNeed fails the cast.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class PurchaseBudgetPriorityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(PelbevexFinancialOperationalPlanningEngine.priorityScore(b as PelbevexFinancialOperationalPlanningEngine.StockNeed),
            PelbevexFinancialOperationalPlanningEngine.priorityScore(a as PelbevexFinancialOperationalPlanningEngine.StockNeed))
}
