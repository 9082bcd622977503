/*
 * Sorts ErpProject values ascending by projectName, and an argument that is not an ErpProject
 * fails the cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ErpProject
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy9<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ErpProject).let { project ->
                project.projectName.ifBlank {
                    // A blank projectName is replaced by projectNo, so an unnamed project numbered
                    // P4 sorts as P4 among named ones.
                    project.projectNo
                }
            },
            (b as ErpProject).let { project ->
                project.projectName.ifBlank {
                    project.projectNo
                }
            },
        )
    }
}
