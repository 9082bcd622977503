/*
 * Orders pairs by their numeric second value, converted to Double, largest first.
 */
package com.pelbevex.erp.ai

class PairValueDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues(
            ((b as Pair<*, *>).component2() as Number).toDouble(),
            ((a as Pair<*, *>).component2() as Number).toDouble(),
        )
}
