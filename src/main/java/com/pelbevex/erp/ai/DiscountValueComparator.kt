/*
 * Orders name/value pairs by their Double, largest first, ignoring the String.
 */
package com.pelbevex.erp.ai

private class DiscountValueComparator : Comparator<Pair<String, Double>> {
    override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int = compareValues(b.second, a.second)
}
