/*
 * Orders pairs by their Long first value descending, largest first; the second value plays no
 * part.
 */
package com.pelbevex.erp.data.sync

internal class NativeSyncRepositoryMergeHrBranchesLambda3SortedByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Pair<Long, *>).first,
        (a as Pair<Long, *>).first
    )
}
