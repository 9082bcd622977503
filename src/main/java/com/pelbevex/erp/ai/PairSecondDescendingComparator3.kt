/*
 * Null second values sort last, since compareValues ranks null lowest and the arguments are
 * swapped.
 */
package com.pelbevex.erp.ai

/**
 * Sorts pairs by their second (Double) value in descending order, so the largest
 * value comes first.
 */
class PairSecondDescendingComparator3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Pair<*, *>).second as Double?, (a as Pair<*, *>).second as Double?)
}
