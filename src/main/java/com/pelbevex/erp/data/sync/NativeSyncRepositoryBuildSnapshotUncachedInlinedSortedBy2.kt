/*
 * Sorts Customer values ascending by arabicName, and an argument that is not a Customer throws
 * ClassCastException.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.Customer
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as Customer).let { customer ->
                customer.arabicName.ifBlank {
                    // A blank or whitespace-only name is replaced by code, so an unnamed customer
                    // with code K2 sorts as K2.
                    customer.code
                }
            },
            (b as Customer).let { customer ->
                customer.arabicName.ifBlank {
                    customer.code
                }
            },
        )
    }
}
