/*
 * Defines report time ranges with display titles and checks whether a date string falls within
 * one, relative to today's local date.
 */
package com.pelbevex.erp.feature.sales

import java.time.LocalDate

enum class SalesPeriod(val title: String) {
    All("الكل"), Today("اليوم"), Week("آخر 7 أيام"),
    ThisMonth("هذا الشهر"), LastMonth("الشهر الماضي"), ThisYear("هذه السنة");

    fun contains(date: String): Boolean {
        if (this == All) return true
        // Parses only the first ten characters, so any time part is ignored; unparseable text
        // falls outside every range except All.
        val d = runCatching { LocalDate.parse(date.take(10)) }.getOrNull() ?: return false
        val today = LocalDate.now()
        return when (this) {
            All -> true
            Today -> d == today
            // Covers today plus the six days before it.
            Week -> !d.isBefore(today.minusDays(6)) && !d.isAfter(today)
            ThisMonth -> d.year == today.year && d.month == today.month
            LastMonth -> { val lm = today.minusMonths(1); d.year == lm.year && d.month == lm.month }
            ThisYear -> d.year == today.year
        }
    }
}
