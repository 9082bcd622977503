/*
 * Wraps a triple comparator and breaks its ties by the first string in ascending order, so triples
 * with equal values still get a fixed order.
 */
package com.pelbevex.erp.ai

class ThenByFirstComparatorAlt2<T>(
    private val primary: Comparator<Triple<String, Double, Double>>
) : Comparator<Triple<String, Double, Double>> {
    override fun compare(a: Triple<String, Double, Double>, b: Triple<String, Double, Double>): Int {
        val base = primary.compare(a, b)
        return if (base != 0) base else compareValues(a.first, b.first)
    }
}
