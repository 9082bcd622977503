/*
 * Sorts journal entries by entryDate in descending order by swapping the arguments to
 * compareValues. A null date, if allowed, sorts last.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.JournalEntry

import kotlin.comparisons.compareValues

// Newest entries first.
class DesktopDashboardProjectionAccountingComparator : Comparator<JournalEntry> {
    override fun compare(a: JournalEntry, b: JournalEntry): Int = compareValues(b.entryDate, a.entryDate)
}
