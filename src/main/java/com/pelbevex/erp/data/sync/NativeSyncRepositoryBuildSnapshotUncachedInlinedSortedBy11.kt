/*
 * Sorts ManufacturingCostElement values ascending by elementName, and any other argument type
 * fails the cast.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.data.model.ManufacturingCostElement
import java.util.Comparator

class NativeSyncRepositoryBuildSnapshotUncachedInlinedSortedBy11<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        return compareValues(
            (a as ManufacturingCostElement).let { element ->
                element.elementName.ifBlank {
                    // A blank name falls back to elementCode, so an unnamed element with code C7
                    // sorts among the names as C7.
                    element.elementCode
                }
            },
            (b as ManufacturingCostElement).let { element ->
                element.elementName.ifBlank {
                    element.elementCode
                }
            },
        )
    }
}
