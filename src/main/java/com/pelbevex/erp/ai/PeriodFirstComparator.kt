/*
 * Orders pairs by their Int ascending; the String never breaks ties.
 */
package com.pelbevex.erp.ai

private class PeriodFirstComparator : Comparator<Pair<Int, String>> {
    override fun compare(a: Pair<Int, String>, b: Pair<Int, String>): Int = compareValues(a.first, b.first)
}
