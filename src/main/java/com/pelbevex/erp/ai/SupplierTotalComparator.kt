/*
 * Defers to the previous comparator. On a tie, the supplier with the larger total sorts first,
 * because the arguments are reversed.
 */
package com.pelbevex.erp.ai

class SupplierTotalComparator(
        private val previous: Comparator<SupplierPriority>
    ) : Comparator<SupplierPriority> {
        override fun compare(a: SupplierPriority, b: SupplierPriority): Int {
            val chain = previous.compare(a, b)
            if (chain != 0) return chain
            return compareValues(b.total, a.total)
        }
    }
