/*
 * Orders scored pairs highest score first, by swapping the compared arguments.
 */
package com.pelbevex.erp.ai

private class EvidenceScoreComparator<T> : Comparator<Pair<T, Double>> {

    override fun compare(a: Pair<T, Double>, b: Pair<T, Double>): Int =
        compareValues(b.second, a.second)
}
