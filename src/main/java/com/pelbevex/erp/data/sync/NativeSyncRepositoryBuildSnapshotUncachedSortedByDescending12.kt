/*
 * Orders InventoryCountDocument items by countDate descending, so the most recent stock count
 * comes first; equal dates return zero.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.InventoryCountDocument

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending12<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as InventoryCountDocument).countDate,
        (a as InventoryCountDocument).countDate
    )
}
