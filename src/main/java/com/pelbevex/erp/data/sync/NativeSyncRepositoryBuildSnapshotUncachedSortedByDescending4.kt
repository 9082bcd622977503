/*
 * Orders PosPaymentRecord items by paidAt descending; swapping a and b puts the latest payment
 * first.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PosPaymentRecord

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending4<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PosPaymentRecord).paidAt,
        (a as PosPaymentRecord).paidAt
    )
}
