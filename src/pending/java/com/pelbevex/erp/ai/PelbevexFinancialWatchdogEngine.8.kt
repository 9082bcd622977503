/*
 * Checks whether a date string falls in a named reporting period and defines the result types the
 * watchdog reports: duplicate invoice groups, invoices set against a median total, overdue rows
 * and severity-graded issues.
 */
package com.pelbevex.erp.ai

import java.time.LocalDate
import java.time.YearMonth

class PelbevexFinancialWatchdogEngine {

    /**
     * Rank orders the levels for comparison, with URGENT 3 highest and REVIEW 1 lowest; label is
     * the display text.
     */
    enum class Severity(val rank: Int, val label: String) {
        URGENT(3, "عاجل"), ALERT(2, "تنبيه"), REVIEW(1, "مراجعة")
    }

    /** مطابقة تاريخ مع فترة زمنية مرجعية. */
    private fun inPeriod(raw: String, period: String, today: LocalDate): Boolean {
        // A date that dateOf cannot turn into a value matches no period, not even the catch-all
        // branch.
        val d = dateOf(raw) ?: return false
        val ym = YearMonth.from(d)
        // Ranges include both ends, so last_7_days spans today and six earlier days; an unknown
        // period name matches every date.
        return when (period) {
            "today"        -> d == today
            "yesterday"    -> d == today.minusDays(1)
            "last_7_days"  -> !d.isBefore(today.minusDays(6)) && !d.isAfter(today)
            "last_30_days" -> !d.isBefore(today.minusDays(29)) && !d.isAfter(today)
            "this_week"    -> {
                // Monday is 1 and Sunday 7, so modulo 7 makes Sunday 0 and weeks start on Sunday;
                // a Wednesday steps back three days.
                val start = today.minusDays((today.dayOfWeek.value % 7).toLong()) // الأحد
                !d.isBefore(start) && !d.isAfter(start.plusDays(6))
            }
            "last_week"    -> {
                val thisStart = today.minusDays((today.dayOfWeek.value % 7).toLong())
                val start = thisStart.minusWeeks(1)
                !d.isBefore(start) && !d.isAfter(start.plusDays(6))
            }
            "this_month"   -> ym == YearMonth.from(today)
            "last_month"   -> ym == YearMonth.from(today).minusMonths(1)
            "this_year"    -> d.year == today.year
            "last_year"    -> d.year == today.year - 1
            else           -> true
        }
    }

    data class DuplicateGroup(val kind: String, val party: String, val date: String, val total: Double, val invoiceNos: List<String>)
    data class UnusualInvoice(val kind: String, val invoiceNo: String, val party: String, val date: String, val total: Double, val median: Double)
    data class OverdueRow(val party: String, val invoiceNo: String, val due: LocalDate, val amount: Double, val estimated: Boolean)

    data class Issue(
        val code: String,
        val severity: Severity,
        val title: String,
        val evidence: String,
        val question: String
    )

    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

}
