/*
 * Wraps another comparator and breaks its ties on the Name field, so records equal on the first
 * key fall back to name order.
 */
package com.pelbevex.erp.feature.sustainability

import com.pelbevex.erp.data.model.SyncedRecord

class SustainabilityModuleSortThenBy1(private val comparator: Comparator<SyncedRecord>) : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues(a.get("Name"), b.get("Name"))
    }
}
