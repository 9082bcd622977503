/*
 * Orders InventoryMovement items by movementDate descending, newest movement first; a null
 * movementDate, if the field allows one, sorts after dated ones.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryMovement

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending17<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as InventoryMovement).movementDate,
        (a as InventoryMovement).movementDate
    )
}
