/*
 * Compares pair second values in descending order; a second value that is not a Double throws
 * ClassCastException.
 */
package com.pelbevex.erp.ai

class Group12PairSecondDescendingComparator2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Double?, (a as Pair<*, *>).second as Double?)
}
