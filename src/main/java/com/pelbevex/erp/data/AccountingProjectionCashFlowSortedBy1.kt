/*
 * Orders journal entries oldest first by comparing their entryDate values.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.JournalEntry

class AccountingProjectionCashFlowSortedBy1 : Comparator<JournalEntry> {
    override fun compare(
        a: JournalEntry,
        b: JournalEntry,
    ): Int = compareValues(a.entryDate, b.entryDate)
}
