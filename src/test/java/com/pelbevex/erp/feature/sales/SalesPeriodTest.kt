/*
 * Checks SalesPeriod.contains against dates counted back from LocalDate.now: the inclusive
 * seven-day week, month edges, and how Today and All treat text that is not a date.
 */
package com.pelbevex.erp.feature.sales

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

/** Which invoices a sales report period takes. */
class SalesPeriodTest {
    @Test
    fun periodsCountBackFromToday() {
        val today = LocalDate.now()
        // The week covers today and the six days before it, and a date-time string with a time
        // part is accepted.
        assertTrue(SalesPeriod.Week.contains(today.minusDays(6).toString() + "T10:00:00"))
        assertFalse(SalesPeriod.Week.contains(today.minusDays(7).toString()))
        assertTrue(SalesPeriod.LastMonth.contains(today.minusMonths(1).withDayOfMonth(1).toString()))
        assertFalse(SalesPeriod.ThisMonth.contains(today.minusMonths(1).withDayOfMonth(1).toString()))
        // An unparseable value falls outside a dated period but inside All.
        assertFalse(SalesPeriod.Today.contains("not a date"))
        assertTrue(SalesPeriod.All.contains("not a date"))
    }
}
