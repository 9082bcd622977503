/*
 * Counts and steps through working days, where a day counts as working unless its DayOfWeek.value
 * is in weekend or it is a parsed holiday. Holiday strings that pmDate maps to null are dropped.
 * Every loop is capped by a guard counter, so each one always ends.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate
import kotlin.math.abs

/**
 * PmCalendar — تقويم أيام العمل:
 *  - يهمل أيام العطلة الأسبوعية + عطل المشروع (العطلات)
 *  - إذا كانت كل أيام الأسبوع عطلة تُحسب الأيام كأيام تقويمية عادية.
 */
class PmCalendar(weekend: Collection<Int>, holidays: Collection<String>) {
    val weekend: Set<Int> = weekend.toSet()
    val holidays: Set<LocalDate> = holidays.mapNotNull { pmDate(it) }.toSet()
    /**
     * False when all seven days are weekend days; then snap returns its input and addWork counts
     * plain calendar days.
     */
    private val anyWork = (1..7).any { it !in this.weekend }

    /** يوم عمل؟ (ليس عطلة ولا من يوم عطلة/مناسبة) */
    fun isWork(d: LocalDate): Boolean =
        d.dayOfWeek.value !in weekend && d !in holidays

    /** يقفز للأمام/الخلف إلى أقرب يوم عمل */
    fun snap(d: LocalDate, dir: Int = 1): LocalDate {
        if (!anyWork) return d
        var x = d; var g = 0
        // Walks in direction dir and gives up after 400 steps, which can return a non-working day.
        while (!isWork(x) && g++ < 400) x = x.plusDays(dir.toLong())
        return x
    }

    /** إضافة n أيام عمل (n سالب للرجوع) */
    fun addWork(d: LocalDate, n: Int): LocalDate {
        if (!anyWork) return d.plusDays(n.toLong())
        // With weekend Fri–Sat (5,6), addWork(Saturday, 1) snaps to Sunday, then steps once to
        // Monday.
        var x = snap(d, if (n >= 0) 1 else -1)
        var left = abs(n); val dir = if (n >= 0) 1 else -1; var g = 0
        while (left > 0 && g++ < 20000) { x = x.plusDays(dir.toLong()); if (isWork(x)) left-- }
        return x
    }

    /** أيام عمل بين تاريخين (غير شاملة للنقطة الابتدائية) */
    fun between(a: LocalDate, b: LocalDate): Int {
        if (a == b) return 0
        val dir = if (b.isAfter(a)) 1 else -1
        var x = a; var n = 0; var g = 0
        // Counts b but not a, and the sign follows the direction, so between(Mon, Wed) is 2 and
        // between(Wed, Mon) is -2.
        while (x != b && g++ < 20000) { x = x.plusDays(dir.toLong()); if (isWork(x)) n += dir }
        return n
    }

    /** عدد الأيام العاملة الشاملة بين تاريخين (لمدة المهمة = نهاية − بداية + 1) */
    fun span(a: LocalDate, b: LocalDate): Int {
        if (b.isBefore(a)) return 0
        var n = 0; var x = a; var g = 0
        while (!x.isAfter(b) && g++ < 20000) { if (isWork(x)) n++; x = x.plusDays(1) }
        return n
    }

    companion object {
        /** ينشئ التقويم من مساحة العمل (يوم العطلة الأسبوعية + عطل المشروع) */
        fun of(ws: PmWorkspace): PmCalendar =
            PmCalendar(ws.weekend, ws.holidays.map { it.date })
    }
}
