/*
 * Tie-breaker after previousComparator: when it returns zero, entries with a larger absent count
 * sort first because b is compared before a.
 */
package com.pelbevex.erp.ai

class RankedAttendanceThenByDescending1<T>(private val previousComparator: Comparator<in Any?>) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = run { previousComparator.compare(a, b).takeIf { it != 0 } ?: kotlin.comparisons.compareValues((b as com.pelbevex.erp.ai.PelbevexHrIntelligenceEngine.AttendanceScore).absent, (a as com.pelbevex.erp.ai.PelbevexHrIntelligenceEngine.AttendanceScore).absent) }
}
