/*
 * Orders triples largest first: by the third value when sortMetric is "balance", otherwise by the
 * second.
 */
package com.pelbevex.erp.ai

class SnapshotBalanceComparator<T>(
    private val parsed: PelbevexArabicBusinessNlu.ParsedQuery
) : Comparator<Triple<String, Double, Double>> {
    override fun compare(a: Triple<String, Double, Double>, b: Triple<String, Double, Double>): Int {
        // Taking b's value as left reverses compareValues, so 5.0 sorts before 2.0.
        val left = if (parsed.sortMetric == "balance") b.third else b.second
        val right = if (parsed.sortMetric == "balance") a.third else a.second
        return compareValues(left, right)
    }
}
