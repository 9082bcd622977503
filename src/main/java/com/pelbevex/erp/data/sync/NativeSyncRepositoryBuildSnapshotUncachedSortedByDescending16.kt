/*
 * Orders MeetingPlan items by scheduledAt descending, so the latest scheduled meeting comes first
 * and earlier ones follow.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.MeetingPlan

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending16<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as MeetingPlan).scheduledAt,
        (a as MeetingPlan).scheduledAt
    )
}
