/*
 * Names the reporting periods with display titles and turns each into a start and end date
 * relative to a given day; text shows the bare title only for the open-ended All.
 */
package com.pelbevex.erp.data.finance

import java.time.LocalDate

/** ‏المدى الزمني المُستعرض */
enum class FinPeriod(val title: String) {
    All("كل الفترات"), ThisYear("هذه السنة"), ThisQuarter("هذا الربع"), ThisMonth("هذا الشهر"), LastYear("السنة الماضية");

    fun range(today: LocalDate = LocalDate.now()): Pair<LocalDate?, LocalDate> = when (this) {
        All -> null to today
        ThisYear -> LocalDate.of(today.year, 1, 1) to today
        // The quarter starts at the first of month ((m-1)/3)*3+1, so for May (5-1)/3*3+1 gives 4,
        // which is April 1.
        ThisQuarter -> LocalDate.of(today.year, ((today.monthValue - 1) / 3) * 3 + 1, 1) to today
        ThisMonth -> today.withDayOfMonth(1) to today
        LastYear -> LocalDate.of(today.year - 1, 1, 1) to LocalDate.of(today.year - 1, 12, 31)
    }

    fun text(today: LocalDate = LocalDate.now()): String {
        val (start, end) = range(today)
        return if (start == null) title else "${FinFormat.date(start)} — ${FinFormat.date(end)}"
    }
}
