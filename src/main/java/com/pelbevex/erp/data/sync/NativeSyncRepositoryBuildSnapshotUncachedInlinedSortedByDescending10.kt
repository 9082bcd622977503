/*
 * Sorts PurchaseReturnDocument values in descending returnDate order by comparing b against a, and
 * other types fail the cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PurchaseReturnDocument
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedByDescending10<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as PurchaseReturnDocument).returnDate, (a as PurchaseReturnDocument).returnDate)
    }
}
