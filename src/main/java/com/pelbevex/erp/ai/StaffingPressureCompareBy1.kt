/*
 * Orders Triple entries by the last Int of their nested third Triple, ascending. The cast to
 * Comparable lets compareValues take it, so 2 sorts before 5.
 */
package com.pelbevex.erp.ai

class StaffingPressureCompareBy1<T> : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues((a as kotlin.Triple<java.time.LocalDate, Any?, kotlin.Triple<kotlin.String, kotlin.Int, kotlin.Int>>).third.third as kotlin.Comparable<kotlin.Int>?, (b as kotlin.Triple<java.time.LocalDate, Any?, kotlin.Triple<kotlin.String, kotlin.Int, kotlin.Int>>).third.third as kotlin.Comparable<kotlin.Int>?)
}
