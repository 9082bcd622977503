/*
 * Orders JournalEntry items by entryDate descending, latest entry first; entries sharing an
 * entryDate compare as equal.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.JournalEntry

internal class NativeSyncRepositoryBuildSnapshotUncachedSortedByDescending18<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as JournalEntry).entryDate,
        (a as JournalEntry).entryDate
    )
}
