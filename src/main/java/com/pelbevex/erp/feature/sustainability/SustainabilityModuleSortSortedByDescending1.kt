/*
 * Compares Date strings with b before a, so the record with the larger Date string sorts first.
 */
package com.pelbevex.erp.feature.sustainability

import com.pelbevex.erp.data.model.SyncedRecord

// الأحدث تاريخاً أولاً
class SustainabilityModuleSortSortedByDescending1 : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(b.get("Date"), a.get("Date"))
}
