/*
 * Lists the selectable periods, each with an Arabic label and a fixed length in days.
 */
package com.pelbevex.erp.feature.indicators

internal enum class Span(val title: String, val days: Long) {
    Today("اليوم", 1),
    Week("7 أيام", 7),
    Month("الشهر", 30),
    Year("السنة", 365),
}
