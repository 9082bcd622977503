/*
 * Orders records by Status along the fixed sequence open, progress, done, na.
 */
package com.pelbevex.erp.feature.sustainability

import com.pelbevex.erp.data.model.SyncedRecord

private val STATUS_ORDER = listOf("open", "progress", "done", "na")

class SustainabilityModuleSortCompareBy2 : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int {
        // الحالات غير المعروفة تأتي في الآخر
        var indexOf = STATUS_ORDER.indexOf(a.get("Status"))
        if (indexOf < 0) {
            // An unknown or blank status maps to 9, past the last index 3, so it sorts after na,
            // and two unknown statuses compare equal.
            indexOf = 9
        }
        val indexOf1 = STATUS_ORDER.indexOf(b.get("Status"))
        return compareValues(indexOf, if (indexOf1 >= 0) indexOf1 else 9)
    }
}
