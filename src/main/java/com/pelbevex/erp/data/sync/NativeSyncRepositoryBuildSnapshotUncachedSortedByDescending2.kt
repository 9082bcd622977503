/*
 * Orders SalesReturn items by returnDate, newest first, by comparing b's value against a's.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.SalesReturn

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SalesReturn).returnDate,
        (a as SalesReturn).returnDate
    )
}
