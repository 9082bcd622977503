/*
 * Orders ImportShipment items by shipmentDate descending; compareValues is called with b before a
 * to reverse the order.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ImportShipment

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending13<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as ImportShipment).shipmentDate,
        (a as ImportShipment).shipmentDate
    )
}
