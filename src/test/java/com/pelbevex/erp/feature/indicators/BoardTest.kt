/*
 * Builds a snapshot holding four sales on fixed dates and checks board over Span.Week. It asserts
 * the hero figure's percentage change against the previous week, its seven-point line and the
 * week's top customers.
 */
package com.pelbevex.erp.feature.indicators

import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.LocalDate

/** The week's sales lead the board, with their change against the week before. */
class BoardTest {
    private val today = LocalDate.of(2026, 12, 16)

    /**
     * One total fills each of the invoice's amount fields, with no tax.
     */
    private fun sale(no: String, date: LocalDate, total: Double, customer: String) =
        SalesInvoice(no, date.toString(), customer, customer, "نقدي", "", "", total, 0.0, 0.0, total, total, 0.0, "مرحل", emptyList())

    @Test
    fun weekSalesAndChangeAgainstThePreviousWeek() {
        val e = emptyList<Nothing>()
        // The sales list is the snapshot's fourth argument; every other list is empty.
        val snapshot = NativeErpSnapshot(
            e, e, e, listOf(
                sale("S1", today, 300.0, "أ"), sale("S2", today.minusDays(6), 100.0, "ب"),
                sale("S3", today.minusDays(7), 200.0, "ب"), sale("S4", today.minusDays(30), 999.0, "ج"),
            ), e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e,
            e,
            e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e, e,
            0, true, "",
        )
        val board = board(snapshot, Span.Week, today)
        val hero = board.hero!!
        // This week is S1 300 plus S2 100 at six days back; the previous week is S3 200 at seven
        // days back. (400 − 200) / 200 gives 100, and S4 falls outside both weeks.
        assertEquals(100.0, hero.change!!, 1e-9)                  // 400 this week against 200
        assertEquals(7, hero.line.size)
        // Only this week's sales count, so customer "ب" has 100 and not 300.
        assertEquals(listOf("أ" to 300.0, "ب" to 100.0), board.topCustomers)
    }
}
