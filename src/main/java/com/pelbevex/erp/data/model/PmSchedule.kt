/*
 * Holds the computed schedule rows with the overall start, finish and a cycles flag, and answers
 * lookups by task number, children, leaves and ancestry by scanning rows linearly.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate

/**
 * Computed schedule result. [cal] is the working calendar used for [workDays].
 */
data class PmSchedule(
    val rows: List<PmScheduled>,
    val start: LocalDate,
    val finish: LocalDate,
    val cycles: Boolean,
    val cal: PmCalendar = PmCalendar(listOf(5, 6), emptyList()),
) {
    val leaves: List<PmScheduled> get() = rows.filter { !it.summary }
    val workDays: Int get() = cal.span(start, finish)
    /**
     * Returns the first match, so a duplicate task number hides later rows; null when absent.
     */
    fun row(taskNo: String): PmScheduled? = rows.firstOrNull { it.task.taskNo == taskNo }
    fun children(taskNo: String): List<PmScheduled> = rows.filter { it.parent == taskNo }
    /** True when [r] sits anywhere under summary [ancestor] in the hierarchy. */
    fun isUnder(r: PmScheduled, ancestor: String): Boolean {
        var p = r.parent
        var g = 0
        // walk up at most 60 levels so a parent cycle cannot loop forever
        while (p.isNotBlank() && g++ < 60) {
            if (p == ancestor) return true
            // A parent missing from rows becomes blank and ends the walk.
            p = row(p)?.parent.orEmpty()
        }
        return false
    }
}
