/*
 * Extends previousComparator for the same date and summary Triples. Only when it reports a tie
 * does the nested Triple's middle Int decide, highest first, so 7 precedes 3 because b is read
 * before a.
 */
package com.pelbevex.erp.ai

class StaffingPressureThenByDescending1<T>(private val previousComparator: Comparator<in Any?>) : java.util.Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = run { previousComparator.compare(a, b).takeIf { it != 0 } ?: kotlin.comparisons.compareValues((b as kotlin.Triple<java.time.LocalDate, Any?, kotlin.Triple<kotlin.String, kotlin.Int, kotlin.Int>>).third.second as kotlin.Comparable<kotlin.Int>?, (a as kotlin.Triple<java.time.LocalDate, Any?, kotlin.Triple<kotlin.String, kotlin.Int, kotlin.Int>>).third.second as kotlin.Comparable<kotlin.Int>?) }
}
