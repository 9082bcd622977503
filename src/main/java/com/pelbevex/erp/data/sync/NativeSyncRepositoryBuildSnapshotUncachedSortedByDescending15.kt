/*
 * Orders OnlineStoreProfile items by updatedAt descending, putting the most recently updated
 * profile ahead of older ones.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.OnlineStoreProfile

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending15<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as OnlineStoreProfile).updatedAt,
        (a as OnlineStoreProfile).updatedAt
    )
}
