/*
 * Orders HrLoanRecord items by startDate descending, placing the loan that starts latest ahead of
 * earlier loans.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrLoanRecord

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending20<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as HrLoanRecord).startDate,
        (a as HrLoanRecord).startDate
    )
}
