/*
 * Wraps another comparator and breaks its ties on the DueDate field, comparing the dates as text.
 */
package com.pelbevex.erp.feature.sustainability

import com.pelbevex.erp.data.model.SyncedRecord

class SustainabilityModuleSortThenBy2(private val comparator: Comparator<SyncedRecord>) : Comparator<SyncedRecord> {
    override fun compare(a: SyncedRecord, b: SyncedRecord): Int {
        var previousCompare = comparator.compare(a, b)
        if (previousCompare == 0) {
            // المواعيد الفارغة تأتي في الآخر
            val dueA = a.get("DueDate")
            val dueB = b.get("DueDate")
            // A blank due date is replaced by 9999, so it sorts after any filled date whose text
            // is lower, and two blanks compare equal.
            previousCompare = compareValues(
                if (dueA.isBlank()) "9999" else dueA,
                if (!dueB.isBlank()) dueB else "9999"
            )
        }
        return previousCompare
    }
}
