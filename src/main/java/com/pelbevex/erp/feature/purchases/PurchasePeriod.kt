/*
 * Maps each purchase period to an inclusive date range relative to today, and checks whether a
 * text date falls inside that range.
 */
package com.pelbevex.erp.feature.purchases

import java.time.LocalDate

enum class PurchasePeriod(val title: String) {
    ALL("كل الفترات"), THIS_MONTH("هذا الشهر"), LAST_MONTH("الشهر الماضي"), LAST_90("آخر 90 يومًا"), THIS_YEAR("هذه السنة");

    fun range(today: LocalDate = LocalDate.now()): Pair<LocalDate?, LocalDate?> = when (this) {
        ALL -> null to null
        THIS_MONTH -> today.withDayOfMonth(1) to today
        // Spans the whole previous month, from its first day to its last, whatever the length of
        // the current month.
        LAST_MONTH -> today.minusMonths(1).withDayOfMonth(1).let { it to it.withDayOfMonth(it.lengthOfMonth()) }
        // Going back 89 days and counting today gives 90 days inclusive.
        LAST_90 -> today.minusDays(89) to today
        THIS_YEAR -> today.withDayOfYear(1) to today
    }

    fun contains(value: String): Boolean {
        if (this == ALL) return true
        // Only the leading ISO date part (yyyy-MM-dd) is considered.
        val date = runCatching { LocalDate.parse(value.trim().take(10)) }.getOrNull() ?: return false
        // Uses the current date, so the same input can give a different result on another day;
        // both ends are inclusive.
        val (from, to) = range()
        if (from != null && date.isBefore(from)) return false
        if (to != null && date.isAfter(to)) return false
        return true
    }
}
