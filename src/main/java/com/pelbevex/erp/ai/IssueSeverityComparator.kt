/*
 * Orders watchdog issues by severity rank with the higher rank first, because b's rank is compared
 * against a's.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class IssueSeverityComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as PelbevexFinancialWatchdogEngine.Issue).severity.rank,
            (a as PelbevexFinancialWatchdogEngine.Issue).severity.rank)
    }
}
