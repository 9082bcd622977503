/*
 * Orders ErpProjectCost items by costNo descending, so the highest costNo by its natural
 * comparison comes first.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ErpProjectCost

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending23<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as ErpProjectCost).costNo,
        (a as ErpProjectCost).costNo
    )
}
