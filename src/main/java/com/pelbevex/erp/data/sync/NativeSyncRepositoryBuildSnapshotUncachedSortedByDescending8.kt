/*
 * Orders PurchaseRequisition items by requestDate descending, newest request first; requisitions
 * with equal dates compare as zero.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PurchaseRequisition

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending8<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PurchaseRequisition).requestDate,
        (a as PurchaseRequisition).requestDate
    )
}
