/*
 * Adds a second ordering to a given comparator: when that comparator reports a tie, findings with
 * higher confidence come first.
 */
package com.pelbevex.erp.ai

private class ScanConfidenceComparator(
    private val previous: Comparator<PelbevexBusinessAnomalyEngine.Finding>,
) : Comparator<PelbevexBusinessAnomalyEngine.Finding> {
    override fun compare(a: PelbevexBusinessAnomalyEngine.Finding, b: PelbevexBusinessAnomalyEngine.Finding): Int {
        val ordered = previous.compare(a, b)
        return if (ordered != 0) ordered else compareValues(b.confidence, a.confidence)
    }
}
