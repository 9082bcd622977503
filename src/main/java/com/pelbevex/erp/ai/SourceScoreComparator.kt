/*
 * Orders scored pairs by descending score, so the best-scoring source sorts first.
 */
package com.pelbevex.erp.ai

private class SourceScoreComparator<T> : Comparator<Pair<T, Double>> {

    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>): Int =
        compareValues(b.second, a.second)
}
