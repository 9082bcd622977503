/*
 * Sorts synced records newest first by their ResultedAt value.
 */
package com.pelbevex.erp.feature.medical

import com.pelbevex.erp.data.model.SyncedRecord
import kotlin.comparisons.compareValues

private class ResultedAtDescendingComparator : Comparator<SyncedRecord> {
    /**
     * Swapped arguments reverse the order, and nulls, which compareValues ranks lowest, sort last.
     */
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(b["ResultedAt"] as Comparable<Any?>?, a["ResultedAt"] as Comparable<Any?>?)
}
