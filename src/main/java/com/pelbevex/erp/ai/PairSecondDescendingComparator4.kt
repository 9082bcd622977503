/*
 * Same descending order by Double second value; nulls go last.
 */
package com.pelbevex.erp.ai

class PairSecondDescendingComparator4<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Double?, (a as Pair<*, *>).second as Double?)
}
