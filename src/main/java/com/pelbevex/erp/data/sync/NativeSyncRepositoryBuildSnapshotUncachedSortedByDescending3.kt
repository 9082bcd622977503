/*
 * Orders PosHeldSale items by heldAt descending, so the latest held sale comes first.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.PosHeldSale

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending3<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as PosHeldSale).heldAt,
        (a as PosHeldSale).heldAt
    )
}
