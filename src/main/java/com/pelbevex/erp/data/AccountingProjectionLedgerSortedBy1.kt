/*
 * Orders journal entries oldest first by entryDate, and equal dates compare as 0.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.JournalEntry

class AccountingProjectionLedgerSortedBy1 : Comparator<JournalEntry> {
    override fun compare(
        a: JournalEntry,
        b: JournalEntry,
    ): Int = compareValues(a.entryDate, b.entryDate)
}
