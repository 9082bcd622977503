/*
 * Sorts records by orderLate in descending order, since swapping the arguments puts larger values
 * first.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord

/** Late orders first. */
class LateFirstComparator : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(orderLate(b), orderLate(a))
}
