/*
 * Orders duplicate groups by their total, largest first, since b's total is compared against a's.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class DuplicateGroupTotalComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((b as PelbevexFinancialWatchdogEngine.DuplicateGroup).total,
            (a as PelbevexFinancialWatchdogEngine.DuplicateGroup).total)
}
