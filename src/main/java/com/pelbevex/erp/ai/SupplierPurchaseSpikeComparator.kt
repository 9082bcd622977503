/*
 * Orders text entries by the amount embedded after their colon, largest amount first.
 */
package com.pelbevex.erp.ai

import java.util.Comparator

class SupplierPurchaseSpikeComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Commas are stripped before parsing, so "1,250" reads as 1250.0. Unparseable entries
        // count as 0.0 and fall below positive amounts.
        return compareValues(sAmount(b as String), sAmount(a as String))
    }

    // Reads the amount between ':' and the currency suffix, or 0.0 if it is not a number.
    private fun sAmount(s: String): Double = s.substringAfter(":")
            .substringBefore("ر.س").replace(",", "").trim().toDoubleOrNull() ?: 0.0
}
