/*
 * Sorts PurchaseBudget values greatest period first, because b is passed before a to
 * compareValues.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PurchaseBudget
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedByDescending11<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as PurchaseBudget).period, (a as PurchaseBudget).period)
    }
}
