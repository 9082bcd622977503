/*
 * Checks equityRows with hand-built journals. Only class-3 lines before the period start count
 * toward the opening balance, credits inside the period raise the balance and debits inside it
 * lower it. It also checks that sideColor and sided label a balance by its sign.
 */
package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** The statement of changes in equity reads the class-3 accounts of the journals. */
class EquityStatementTest {
    /**
     * Only the entry number, date and lines change between entries; the other fields are fixed.
     */
    private fun entry(no: String, date: String, vararg lines: JournalEntryLine) =
        JournalEntry(no, date, "قيد", "يدوي", "", "مرحل", lines.toList())

    @Test
    fun openingIsBeforeThePeriodAndMovementsInsideIt() {
        val journals = listOf(
            entry("JV-1", "2025-12-31", JournalEntryLine("3100", "رأس المال", 0.0, 500.0, "", ""), JournalEntryLine("1110", "الصندوق", 500.0, 0.0, "", "")),
            entry("JV-2", "2026-03-01", JournalEntryLine("3100", "رأس المال", 0.0, 120.0, "", ""), JournalEntryLine("1110", "الصندوق", 120.0, 0.0, "", "")),
            entry("JV-3", "2026-06-01", JournalEntryLine("3100", "رأس المال", 70.0, 0.0, "", ""), JournalEntryLine("1110", "الصندوق", 0.0, 70.0, "", "")),
        )
        // The period is 2026. JV-1, dated 2025-12-31, falls before it, so its 500 credit is the
        // opening. JV-2's 120 credit is an increase and JV-3's 70 debit is a decrease, so the
        // closing is 500 + 120 − 70 = 550.
        val rows = equityRows(journals, emptyList(), LocalDate.of(2026, 1, 1), LocalDate.of(2026, 12, 31))
        // Only account 3100 is in class 3, so the cash account 1110 gives no row.
        assertEquals(1, rows.size)
        val capital = rows.single()
        assertEquals(500.0, capital.opening, 1e-9)
        assertEquals(120.0, capital.increase, 1e-9)
        assertEquals(70.0, capital.decrease, 1e-9)
        assertEquals(550.0, capital.closing, 1e-9)
    }

    @Test
    fun balancesShowTheirSide() {
        // A negative balance takes OutColor and the credit-side label; a positive one takes the
        // debit-side label.
        assertEquals(OutColor, sideColor(-1.0))
        assert(sided(-25.0).endsWith("دائن"))
        assert(sided(25.0).endsWith("مدين"))
    }
}
