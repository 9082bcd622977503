/*
 * Ranks AttendanceScore values by riskScore from highest to lowest, because b is compared before
 * a.
 */
package com.pelbevex.erp.ai

class RankedAttendanceCompareByDescending1<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues((b as com.pelbevex.erp.ai.PelbevexHrIntelligenceEngine.AttendanceScore).riskScore, (a as com.pelbevex.erp.ai.PelbevexHrIntelligenceEngine.AttendanceScore).riskScore)
}
