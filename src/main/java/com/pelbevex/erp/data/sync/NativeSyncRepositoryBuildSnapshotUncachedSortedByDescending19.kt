/*
 * Orders HrLeaveRequest items by startDate descending, so the leave starting latest comes first in
 * the order.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrLeaveRequest

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending19<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as HrLeaveRequest).startDate,
        (a as HrLeaveRequest).startDate
    )
}
