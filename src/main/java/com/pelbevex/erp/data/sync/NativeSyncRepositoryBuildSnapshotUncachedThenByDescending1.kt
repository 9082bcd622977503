/*
 * Chains a tie-breaker after another comparator: previous decides first, and only when it returns
 * zero do HrAttendanceRecord items fall back to checkIn, latest check-in first.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrAttendanceRecord

internal class NativeSyncRepositoryBuildSnapshotUncachedThenByDescending1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues((b as HrAttendanceRecord).checkIn, (a as HrAttendanceRecord).checkIn)
    }
}
