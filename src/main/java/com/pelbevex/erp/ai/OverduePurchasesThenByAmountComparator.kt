/*
 * Keeps a base ordering of overdue purchase rows and settles its ties by amount.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class OverduePurchasesThenByAmountComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val baseResult = baseComparator.compare(a, b)
        return if (baseResult != 0) {
            baseResult
        } else {
            // This is reached only on a base tie. Comparing b before a puts the larger amount
            // first, so 500 sorts before 200.
            compareValues((b as PelbevexFinancialWatchdogEngine.OverdueRow).amount,
                (a as PelbevexFinancialWatchdogEngine.OverdueRow).amount)
        }
    }
}
