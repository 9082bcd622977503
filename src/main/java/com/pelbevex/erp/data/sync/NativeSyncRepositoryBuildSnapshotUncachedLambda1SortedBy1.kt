/*
 * Orders pairs by their Long first value ascending, smallest first; the second value is ignored.
 */
package com.pelbevex.erp.data.sync

internal class NativeSyncRepositoryBuildSnapshotUncachedLambda1SortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as Pair<Long, *>).first,
        (b as Pair<Long, *>).first
    )
}
