/*
 * Orders triples largest first: by the second value when sortMetric is "quantity", otherwise by
 * the third.
 */
package com.pelbevex.erp.ai

class SnapshotQuantityComparator<T>(
    private val parsed: PelbevexArabicBusinessNlu.ParsedQuery
) : Comparator<Triple<String, Double, Double>> {
    override fun compare(a: Triple<String, Double, Double>, b: Triple<String, Double, Double>): Int {
        // Taking b's value as left reverses compareValues, so 5.0 sorts before 2.0.
        val left = if (parsed.sortMetric == "quantity") b.second else b.third
        val right = if (parsed.sortMetric == "quantity") a.second else a.third
        return compareValues(left, right)
    }
}
