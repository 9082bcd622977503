/*
 * Sorts records in ascending order of the Sequence field, which int_ reads from each record.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord

/** By sequence number. */
class SequenceComparator : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(a.int("Sequence"), b.int("Sequence"))
}
