/*
 * Orders regex matches by start index, so the earliest match sorts first.
 */
package com.pelbevex.erp.ai

private class MatchFirstComparator : Comparator<MatchResult> {

    override fun compare(a: MatchResult, b: MatchResult): Int =
        compareValues(a.range.first, b.range.first)
}
