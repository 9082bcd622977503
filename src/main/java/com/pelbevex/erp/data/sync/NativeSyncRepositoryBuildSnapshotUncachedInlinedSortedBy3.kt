/*
 * Sorts Supplier values ascending by arabicName, and an argument that is not a Supplier throws
 * ClassCastException.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.Supplier
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as Supplier).let { supplier ->
                supplier.arabicName.ifBlank {
                    // A blank or whitespace-only name is replaced by code, so an unnamed supplier
                    // with code S5 sorts as S5.
                    supplier.code
                }
            },
            (b as Supplier).let { supplier ->
                supplier.arabicName.ifBlank {
                    supplier.code
                }
            },
        )
    }
}
