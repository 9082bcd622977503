/*
 * Wraps another comparator and breaks its ties by ascending DueDate.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord

/** Primary order with a due-date tiebreak. */
class DueDateThenComparator(private val primary: Comparator<SyncedRecord>) : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int {
        // A nonzero primary result, such as -1, is returned unchanged, so DueDate only matters
        // when primary gives 0.
        val p = primary.compare(a, b); if (p != 0) return p
        return compareValues(a.get("DueDate"), b.get("DueDate"))
    }
}
