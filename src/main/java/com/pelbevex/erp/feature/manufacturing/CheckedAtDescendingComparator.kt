/*
 * Puts the latest CheckedAt first by comparing b to a, so records whose CheckedAt is null end up
 * last.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.SyncedRecord

/** By check time, newest first. */
class CheckedAtDescendingComparator : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(b.get("CheckedAt"), a.get("CheckedAt"))
}
