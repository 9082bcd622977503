/*
 * Puts the pair with the larger Double second value first, with nulls last.
 */
package com.pelbevex.erp.ai

class Group12PairSecondDescendingComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Double?, (a as Pair<*, *>).second as Double?)
}
