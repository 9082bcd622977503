/*
 * Builds a finance book from a handful of posted journals and checks the profit, balance-sheet
 * position and ratios read from it. journal() makes an entry dated today from (account, debit,
 * credit) triples. book() places the journals in an otherwise empty NativeErpSnapshot and passes
 * it to FinanceBook.of. The account tree as of today feeds FinanceFigures, while FinancialRatios
 * reads the book itself.
 */
package com.pelbevex.erp.data.finance

import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Posted journals → finance book → statements, position and ratios. */
class FinanceFiguresTest {

    /**
     * The same date serves as the entry date and the report date, so every journal falls inside
     * the period that is read.
     */
    private val today = LocalDate.now()

    private fun journal(no: String, vararg lines: Triple<String, Double, Double>) = JournalEntry(
        no, today.toString(), no, "Android/Compose", no, "مرحل",
        lines.map { (code, dr, cr) -> JournalEntryLine(code, "حساب $code", dr, cr, "", "") },
    )

    private fun book(vararg journals: JournalEntry): FinanceBook {
        // emptyList<Nothing>() fits every List parameter because List is covariant, so one value
        // fills all the other slots. Only the argument position decides where the journals go.
        val e = emptyList<Nothing>()
        return FinanceBook.of(NativeErpSnapshot(
            e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e,
            journals.toList(),
            e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e,
            0, true, "",
        ))
    }

    @Test
    fun journalsGiveProfitPositionAndNetMargin() {
        val book = book(
            journal("J-1", Triple("1110", 10_000.0, 0.0), Triple("3100", 0.0, 10_000.0)),
            journal("J-2", Triple("1140", 600.0, 0.0), Triple("1110", 0.0, 600.0)),
            journal("J-3", Triple("1110", 1_000.0, 0.0), Triple("4110", 0.0, 1_000.0)),
            journal("J-4", Triple("5410", 600.0, 0.0), Triple("1140", 0.0, 600.0)),
        )
        val roots = book.tree(null, today)
        // Revenue of 1 000 on account 4110, less the 600 expense on 5410, gives 400. J-2 moves 600
        // into 1140 and J-4 takes it out again, so 1140 nets to zero.
        assertEquals(400.0, FinanceFigures.profit(roots), 1e-6)
        val position = FinanceFigures.position(roots)
        // Cash is 10 000 − 600 + 1 000 = 10 400. Equity is the 10 000 of capital plus the 400
        // profit, which matches total assets.
        assertEquals(10_400.0, position.cash, 1e-6)
        assertEquals(0.0, position.inventory, 1e-6)
        assertEquals(10_400.0, position.assets, 1e-6)
        assertEquals(10_400.0, position.equity, 1e-6)

        val ratios = FinancialRatios.read(book, null, today)
        assertEquals(1_000.0, ratios.current.t.revenue, 1e-6)
        assertEquals(400.0, ratios.current.t.net, 1e-6)
        // The ratio is looked up by its display name: 400 / 1 000 × 100 = 40.
        assertEquals(40.0, ratios.results.single { it.def.name == "هامش صافي الربح" }.value!!, 1e-6)
        // No prior year: growth ratios have no value instead of a fake one.
        assertTrue(ratios.results.filter { it.def.group == "growth" }.all { it.value == null })
    }
}
