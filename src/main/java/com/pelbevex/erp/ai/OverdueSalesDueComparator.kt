/*
 * Orders overdue sales rows by their due value in ascending order, smallest due first.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class OverdueSalesDueComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as PelbevexFinancialWatchdogEngine.OverdueRow).due,
            (b as PelbevexFinancialWatchdogEngine.OverdueRow).due)
}
