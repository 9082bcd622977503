/*
 * Orders SalesOrder items by orderDate descending; passing b's date first reverses the natural
 * ascending order.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.SalesOrder

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending7<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as SalesOrder).orderDate,
        (a as SalesOrder).orderDate
    )
}
