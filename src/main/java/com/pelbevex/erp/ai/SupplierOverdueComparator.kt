/*
 * Suppliers with overdue items sort first because false precedes true and the arguments are
 * swapped.
 */
package com.pelbevex.erp.ai

class SupplierOverdueComparator : Comparator<SupplierPriority> {
        override fun compare(a: SupplierPriority, b: SupplierPriority): Int =
            compareValues(b.overdueCount > 0, a.overdueCount > 0)
    }
