/*
 * Compares swapped arguments so higher Double second values sort ahead and nulls sort behind.
 */
package com.pelbevex.erp.ai

class Group12PairSecondDescendingComparator3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Double?, (a as Pair<*, *>).second as Double?)
}
