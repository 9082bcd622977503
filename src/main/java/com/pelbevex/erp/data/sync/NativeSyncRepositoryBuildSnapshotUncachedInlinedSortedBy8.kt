/*
 * Sorts HrJobGradeRecord values ascending by gradeCode, and any other argument type throws
 * ClassCastException.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrJobGradeRecord
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy8<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as HrJobGradeRecord).gradeCode, (b as HrJobGradeRecord).gradeCode)
    }
}
