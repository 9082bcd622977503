/*
 * Orders label/amount pairs by amount, largest first; equal amounts stay tied.
 */
package com.pelbevex.erp.ai

private class CollectionValueComparator : Comparator<Pair<String, Double>> {
    override fun compare(a: Pair<String, Double>, b: Pair<String, Double>): Int = compareValues(b.second, a.second)
}
