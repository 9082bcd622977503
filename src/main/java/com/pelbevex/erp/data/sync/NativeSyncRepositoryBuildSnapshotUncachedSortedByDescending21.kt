/*
 * Orders HrRewardRecord items by period descending, using period's own natural ordering reversed
 * by the swapped arguments.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrRewardRecord

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending21<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as HrRewardRecord).period,
        (a as HrRewardRecord).period
    )
}
