/*
 * Formats schedule text as a 12-hour clock with a morning or afternoon suffix, and maps ISO
 * weekday numbers to fixed labels.
 */
@file:JvmName("AutomationTaskRepositoryKt")

package com.pelbevex.erp.data

import java.time.DayOfWeek
import java.util.Locale

/**
 * Hour 0 and hour 12 both show as 12. For example, 13:05 gives "1:05" with the afternoon suffix.
 */
fun clock(h: Int, m: Int) = String.format(Locale.US, "%d:%02d %s", if (h % 12 == 0) 12 else h % 12, m, if (h < 12) "ص" else "م")

/**
 * Values outside 1..7 are clamped, and 1 is Monday.
 */
fun dayName(d: Int) = when (DayOfWeek.of(d.coerceIn(1, 7))) {
    DayOfWeek.SUNDAY -> "الأحد"; DayOfWeek.MONDAY -> "الاثنين"; DayOfWeek.TUESDAY -> "الثلاثاء"
    DayOfWeek.WEDNESDAY -> "الأربعاء"; DayOfWeek.THURSDAY -> "الخميس"; DayOfWeek.FRIDAY -> "الجمعة"
    DayOfWeek.SATURDAY -> "السبت"
}
