/*
 * Orders PurchaseOrderDocument items by orderDate descending, newest first; any element that is
 * not a PurchaseOrderDocument fails the cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PurchaseOrderDocument

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending9<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PurchaseOrderDocument).orderDate,
        (a as PurchaseOrderDocument).orderDate
    )
}
