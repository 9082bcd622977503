/*
 * Sorts UnitDefinition values ascending by displayName, and any other argument type fails the
 * cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.UnitDefinition
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy4<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues((a as UnitDefinition).displayName, (b as UnitDefinition).displayName)
    }
}
