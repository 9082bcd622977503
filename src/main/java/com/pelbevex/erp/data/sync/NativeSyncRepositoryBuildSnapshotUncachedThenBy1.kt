/*
 * Chains a tie-breaker after another comparator: previous decides first, and only when it returns
 * zero are HrPayrollRecord items ordered by employeeName ascending.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrPayrollRecord

internal class NativeSyncRepositoryBuildSnapshotUncachedThenBy1<T>(
    private val previous: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues((a as HrPayrollRecord).employeeName, (b as HrPayrollRecord).employeeName)
    }
}
