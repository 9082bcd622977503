/*
 * Ranks pairs by Double second value, highest first, with nulls last.
 */
package com.pelbevex.erp.ai

class PairSecondDescendingComparator5<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Double?, (a as Pair<*, *>).second as Double?)
}
