/*
 * Puts HrAttendanceRecord values in descending attendanceDate order, because b is compared against
 * a, and any other type fails the cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrAttendanceRecord
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedCompareByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as HrAttendanceRecord).attendanceDate, (a as HrAttendanceRecord).attendanceDate)
    }
}
