/*
 * Orders Pair values by the Double in the first Triple's second slot, largest first.
 */
package com.pelbevex.erp.ai

class PayrollCostSortedByDescending1<T> : java.util.Comparator<Any?> {
    /**
     * Passing b before a reverses the order, so 900.0 sorts ahead of 120.0.
     */
    override fun compare(a: Any?, b: Any?): Int = kotlin.comparisons.compareValues((b as kotlin.Pair<kotlin.Triple<kotlin.String, kotlin.Double, kotlin.Int>, kotlin.Triple<kotlin.String, kotlin.Double, kotlin.Int>>).first.second, (a as kotlin.Pair<kotlin.Triple<kotlin.String, kotlin.Double, kotlin.Int>, kotlin.Triple<kotlin.String, kotlin.Double, kotlin.Int>>).first.second)
}
