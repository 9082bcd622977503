/*
 * Sorts records in ascending order of their title, using its natural ordering.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord

/** By title. */
class TitleComparator : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(a.title, b.title)
}
