/*
 * Holds one scheduled automation task and computes when it should next run, in the system default
 * time zone. nextRunAt anchors on the later of the last run and one minute before creation. It
 * then picks a candidate time according to the repeat kind. If the task is not endless, it
 * discards any candidate after the end date. scheduleText builds a one-line schedule summary using
 * the shared clock and dayName helpers.
 */
package com.pelbevex.erp.data

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import kotlin.math.max

data class AutomationTask(
    val id: String,
    val title: String,
    val job: String = "",
    val prompt: String = "",
    val repeat: TaskRepeat = TaskRepeat.Daily,
    val everyHours: Int = 6,
    val days: Set<Int> = emptySet(),
    val monthDay: Int = 1,
    val date: String = "",
    val hour: Int = 8,
    val minute: Int = 0,
    val endless: Boolean = true,
    val until: String = "",
    val toMail: Boolean = false,
    val skipConfirm: Boolean = false,
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val lastRunAt: Long = 0L,
    val lastResult: String = ""
) {
    val isPrompt: Boolean get() = job.isBlank()

    /** next run epoch millis, null = no further run (one-time task already run or unparsable date / past end date) */
    fun nextRunAt(now: Long = System.currentTimeMillis()): Long? {
        val zone = ZoneId.systemDefault()
        val t = LocalTime.of(hour.coerceIn(0, 23), minute.coerceIn(0, 59))
        // The one-minute margin keeps a just-missed slot. For example, a daily 8:00 task created
        // at 8:00:30 anchors at 7:59:30, so it still runs today.
        val fromDt = LocalDateTime.ofInstant(Instant.ofEpochMilli(max(lastRunAt, createdAt - 60_000)), zone)
        val next: LocalDateTime? = when (repeat) {
            TaskRepeat.Once -> {
                // A one-time task yields null after any run, and also when the date fails to
                // parse.
                if (lastRunAt > 0) null else date.runCatching { LocalDate.parse(this) }.getOrNull()?.atTime(t)
            }
            TaskRepeat.Hourly -> {
                // Before the first run, the slot is the creation hour at the given minute, moved
                // forward one hour if already past. After a run, it is the last run plus
                // everyHours, clamped to 1..24.
                if (lastRunAt <= 0) {
                    var c = LocalDateTime.ofInstant(Instant.ofEpochMilli(createdAt), zone)
                        .withMinute(minute).withSecond(0)
                    if (c.isBefore(fromDt)) c = c.plusHours(1)
                    c
                } else fromDt.plusHours(everyHours.coerceIn(1, 24).toLong())
            }
            TaskRepeat.Daily -> {
                val c = fromDt.toLocalDate().atTime(t)
                // The check is strictly after, so a slot equal to the anchor moves to the next
                // day.
                if (c.isAfter(fromDt)) c else c.plusDays(1)
            }
            TaskRepeat.Weekly -> {
                // With no days chosen, the creation weekday is used. Eight offsets (0..7) ensure the
                // same weekday next week is reached when today's slot has passed.
                val want = days.ifEmpty { setOf(Instant.ofEpochMilli(createdAt).atZone(zone).dayOfWeek.value) }
                (0..7).map { fromDt.toLocalDate().plusDays(it.toLong()).atTime(t) }
                    .firstOrNull { it.isAfter(fromDt) && it.dayOfWeek.value in want }
            }
            TaskRepeat.Monthly -> {
                // monthDay is clamped to the month length, so 31 becomes 30 in April.
                fun inMonth(d: LocalDate) = d.withDayOfMonth(monthDay.coerceIn(1, d.lengthOfMonth())).atTime(t)
                val thisMonth = inMonth(fromDt.toLocalDate())
                if (thisMonth.isAfter(fromDt)) thisMonth else inMonth(fromDt.toLocalDate().plusMonths(1))
            }
        }
        if (next == null) return null
        // The end date is inclusive, and an unparsable end date means no limit.
        if (!endless) {
            val end = until.runCatching { LocalDate.parse(this) }.getOrNull()
            if (end != null && next.toLocalDate().isAfter(end)) return null
        }
        return next.atZone(zone).toInstant().toEpochMilli()
    }

    fun scheduleText(): String {
        val t = clock(hour, minute)
        return when (repeat) {
            TaskRepeat.Once -> "مرة واحدة • $date $t"
            TaskRepeat.Hourly -> "كل $everyHours ساعات"
            TaskRepeat.Daily -> "يوميًا • $t"
            TaskRepeat.Weekly -> (days.sorted().joinToString("، ") { dayName(it) }.ifBlank { "أسبوعيًا" }) + " • $t"
            TaskRepeat.Monthly -> "يوم $monthDay من كل شهر • $t"
        }
    }
}
