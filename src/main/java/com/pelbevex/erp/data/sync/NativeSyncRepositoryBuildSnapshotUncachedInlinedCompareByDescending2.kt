/*
 * Sorts HrPayrollRecord values newest period first by passing b before a to compareValues.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrPayrollRecord
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedCompareByDescending2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((b as HrPayrollRecord).period, (a as HrPayrollRecord).period)
    }
}
