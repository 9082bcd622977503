/*
 * Builds a snapshot of four sales invoices and checks the first report that reports returns for a
 * given month. It covers the six month rows ending at that month, the last row's sales/other pair,
 * the period footer, and the plain-text form.
 */
package com.pelbevex.erp.feature.reports

import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.home.emptySnapshot
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Test

/** The monthly report adds up the last six months' sales, and a report shares as text. */
class ReportsTest {
    /**
     * Every field except number, date and total is fixed, and the same total fills each amount
     * slot, so only date and total vary between sales.
     */
    private fun sale(no: String, date: String, total: Double) =
        SalesInvoice(no, date, "أ", "أ", "نقدي", "", "", total, 0.0, 0.0, total, total, 0.0, "مرحل", emptyList())

    @Test
    fun monthlySalesOverSixMonths() {
        val snapshot = emptySnapshot().copy(salesInvoices = listOf(
            sale("S1", "2026-12-03", 300.0), sale("S2", "2026-12-20", 200.0),
            sale("S3", "2026-07-01", 50.0), sale("S4", "2026-06-30", 999.0),   // outside the six months
        ))
        // The window is the given month plus the five before it, so the sale on the day before the
        // earliest month's first day falls outside.
        val monthly = reports(snapshot, YearMonth.of(2026, 12)).first()
        assertEquals(listOf("2026-07", "2026-08", "2026-09", "2026-10", "2026-11", "2026-12"), monthly.rows.map { it.first })
        assertEquals("${money(500.0)} / ${money(0.0)}", monthly.rows.last().second)
        // The footer covers the whole window: 300 + 200 + 50 = 550, with nothing on the other
        // side.
        assertEquals("الفرق للفترة: ${money(550.0)}", monthly.footer)
        // Index 6 is the sixth month row, so asText places one line ahead of the rows.
        assertEquals("2026-12: ${money(500.0)} / ${money(0.0)}", monthly.asText().lines()[6])
    }
}
