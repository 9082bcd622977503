/*
 * Puts the newest EntryDate first by comparing b to a, which also moves records whose EntryDate is
 * null to the end.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord

/** By entry date, newest first. */
class EntryDateDescendingComparator : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(b.get("EntryDate"), a.get("EntryDate"))
}
