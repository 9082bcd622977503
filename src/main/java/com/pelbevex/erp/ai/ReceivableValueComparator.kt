/*
 * Orders string/amount pairs by amount, largest first.
 */
package com.pelbevex.erp.ai

private class ReceivableValueComparator : Comparator<Pair<String, Double>> {
    override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int = compareValues(b.second, a.second)
}
