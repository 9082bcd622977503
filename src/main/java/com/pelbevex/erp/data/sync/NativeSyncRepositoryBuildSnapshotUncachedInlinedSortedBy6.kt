/*
 * Sorts HrEmployee values ascending by fullName, and an argument that is not an HrEmployee throws
 * ClassCastException.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.HrEmployee
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy6<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as HrEmployee).let { employee ->
                employee.fullName.ifBlank {
                    // A blank fullName is replaced by employeeNo, so an unnamed employee numbered
                    // E9 sorts as E9.
                    employee.employeeNo
                }
            },
            (b as HrEmployee).let { employee ->
                employee.fullName.ifBlank {
                    employee.employeeNo
                }
            },
        )
    }
}
