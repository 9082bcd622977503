/*
 * Orders ManufacturingOrder items by orderNo descending; the highest orderNo by natural comparison
 * comes first, and ties return zero.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ManufacturingOrder

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending24<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as ManufacturingOrder).orderNo,
        (a as ManufacturingOrder).orderNo
    )
}
