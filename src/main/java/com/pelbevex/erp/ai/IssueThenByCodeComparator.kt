/*
 * Wraps another issue comparator and breaks its ties by comparing issue codes in ascending order.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class IssueThenByCodeComparator<T>(
    private val baseComparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // The code is consulted only when the base returns zero, so the base ordering always takes
        // precedence.
        val baseResult = baseComparator.compare(a, b)
        return if (baseResult != 0) {
            baseResult
        } else {
            compareValues((a as PelbevexFinancialWatchdogEngine.Issue).code,
                (b as PelbevexFinancialWatchdogEngine.Issue).code)
        }
    }
}
