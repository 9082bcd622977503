/*
 * Chains onto previousComparator: its nonzero result wins, and only a tie falls through to
 * ascending employeeName, so Ana precedes Ben.
 */
package com.pelbevex.erp.ai

class RankedAttendanceThenBy1<T>(private val previousComparator: Comparator<in Any?>) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = run { previousComparator.compare(a, b).takeIf { it != 0 } ?: kotlin.comparisons.compareValues((a as com.pelbevex.erp.ai.PelbevexHrIntelligenceEngine.AttendanceScore).employeeName, (b as com.pelbevex.erp.ai.PelbevexHrIntelligenceEngine.AttendanceScore).employeeName) }
}
