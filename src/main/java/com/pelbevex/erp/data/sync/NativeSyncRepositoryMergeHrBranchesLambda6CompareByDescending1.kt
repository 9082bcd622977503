/*
 * Orders pairs by first descending, whatever Comparable type it holds; a null first sorts after
 * non-null ones.
 */
package com.pelbevex.erp.data.sync

internal class NativeSyncRepositoryMergeHrBranchesLambda6CompareByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Pair<*, *>).first as Comparable<*>?,
        (a as Pair<*, *>).first as Comparable<*>?
    )
}
