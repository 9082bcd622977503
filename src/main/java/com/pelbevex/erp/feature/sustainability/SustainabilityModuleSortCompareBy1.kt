/*
 * Orders records in ascending order of what S.scope returns for each record's Category field.
 */
package com.pelbevex.erp.feature.sustainability

import com.pelbevex.erp.data.model.SyncedRecord

class SustainabilityModuleSortCompareBy1 : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int =
        compareValues(S.scope(a.get("Category")), S.scope(b.get("Category")))
}
