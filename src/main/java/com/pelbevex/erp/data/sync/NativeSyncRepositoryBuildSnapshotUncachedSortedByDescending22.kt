/*
 * Orders HrPerformanceReview items by period descending; the order is whatever period's natural
 * comparison gives, reversed.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrPerformanceReview

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending22<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as HrPerformanceReview).period,
        (a as HrPerformanceReview).period
    )
}
