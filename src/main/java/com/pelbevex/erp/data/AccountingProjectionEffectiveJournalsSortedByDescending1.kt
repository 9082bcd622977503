/*
 * Orders journal entries newest first by entryDate, because comparing b before a reverses
 * ascending order.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.JournalEntry

class AccountingProjectionEffectiveJournalsSortedByDescending1 : Comparator<JournalEntry> {
    override fun compare(
        a: JournalEntry,
        b: JournalEntry,
    ): Int = compareValues(b.entryDate, a.entryDate)
}
