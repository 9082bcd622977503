/*
 * Sorts records in ascending order of the ScheduledDate value that get returns; compareValues puts
 * a null before any other value.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord

/** By scheduled date. */
class ScheduledDateComparator : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(a.get("ScheduledDate"), b.get("ScheduledDate"))
}
