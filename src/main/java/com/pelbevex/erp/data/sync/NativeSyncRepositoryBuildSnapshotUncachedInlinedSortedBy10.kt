/*
 * Sorts ErpProjectTask values ascending by dueDate, and an argument of any other type throws
 * ClassCastException.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ErpProjectTask
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy10<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as ErpProjectTask).dueDate, (b as ErpProjectTask).dueDate)
    }
}
