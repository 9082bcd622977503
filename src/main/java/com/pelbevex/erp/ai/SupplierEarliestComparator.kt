/*
 * Defers to the previous comparator. On a tie, the supplier with the earlier earliest date sorts
 * first.
 */
package com.pelbevex.erp.ai

class SupplierEarliestComparator(
        private val previous: Comparator<SupplierPriority>
    ) : Comparator<SupplierPriority> {
        override fun compare(a: SupplierPriority, b: SupplierPriority): Int {
            val chain = previous.compare(a, b)
            if (chain != 0) return chain
            return compareValues(a.earliest, b.earliest)
        }
    }
