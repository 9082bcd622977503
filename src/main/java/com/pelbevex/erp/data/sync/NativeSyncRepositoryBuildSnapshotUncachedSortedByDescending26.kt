/*
 * Orders PosShift items by openedAt descending, so the most recently opened shift comes first.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PosShift

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending26<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PosShift).openedAt,
        (a as PosShift).openedAt
    )
}
