/*
 * Holds one task's computed schedule, float and cost figures and derives earned-value numbers from
 * them. Earned cost scales planned cost by percent progress, and plannedShare gives the fraction
 * of planned cost due by a given date.
 */
package com.pelbevex.erp.data.model

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max

/** A task with schedule fields — the CPM/EVM engine decorated onto the [ErpProjectTask]. */
data class PmScheduled(
    val task: ErpProjectTask,
    val plan: PmTaskPlan,
    val start: LocalDate,
    val finish: LocalDate,
    val duration: Int,
    val earlyStart: LocalDate, val earlyFinish: LocalDate,
    val lateStart: LocalDate, val lateFinish: LocalDate,
    val float: Int, val critical: Boolean,
    val column: PmColumn, val progress: Double,
    val summary: Boolean = false,
    val parent: String = "",
    val wbs: String = "",
    val level: Int = 0,
    val links: List<PmDep> = emptyList(),
    val plannedCost: Double = 0.0,
    val actualCost: Double = 0.0,
    val loggedHours: Double = 0.0,
    val estimateHours: Double = 0.0,
    /** Resource calendar — working days index [start, finish]; null = every day works. */
    private val cal: PmCalendar? = null,
) {
    val done: Boolean get() = column == PmColumn.Done
    /**
     * Progress is a percentage, so a plannedCost of 1000 at progress 40 earns 400.
     */
    val earned: Double get() = plannedCost * progress / 100.0
    /**
     * A finish on today is not late, since only a finish strictly before today counts, and a Done
     * task is never late.
     */
    fun late(today: LocalDate): Boolean = !done && finish.isBefore(today)

    /** Share of the planned budget scheduled to be spent by [day] — the EVM planned-value
     *  weight. Counts WORKING days through the task window when a [cal] is set. */
    fun plannedShare(day: LocalDate): Double = when {
        day.isBefore(start) -> 0.0
        // Days on or after finish give the full share. Inside the window the elapsed days,
        // counting day itself, are divided by duration floored at 1. With start Jan 1, day Jan 3,
        // duration 5 and no calendar, the share is 3/5 = 0.6.
        !day.isBefore(finish) -> 1.0
        else -> (cal?.span(start, day)
            ?: (ChronoUnit.DAYS.between(start, day).toInt() + 1))
            .toDouble() / max(1, duration)
    }
}
