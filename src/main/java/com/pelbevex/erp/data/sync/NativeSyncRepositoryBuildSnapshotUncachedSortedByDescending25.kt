/*
 * Orders StockVoucher items by date descending, newest voucher first, by comparing b's date
 * against a's.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.StockVoucher

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending25<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as StockVoucher).date,
        (a as StockVoucher).date
    )
}
