/*
 * Turns the home screen's reporting period into inclusive from/to day keys in "yyyy-MM-dd" form.
 * Named presets are resolved against the current date, single days and custom spans come from a
 * date picker, and only preset keys are stored in shared preferences. homeBuckets then splits a
 * range into daily, weekly or monthly chart buckets. Day keys are compared as plain strings, which
 * follows date order because the format is zero-padded year, month, day. The file also provides a
 * rounded card composable and color getters for the same screen.
 */
package com.pelbevex.erp.feature.home

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.common.erpSettingsPageColor
import com.pelbevex.erp.ui.theme.toned
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Full-width rounded card for the home screen; clickable only when [onClick] is given. */
@Composable
fun HomeWashCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    content: @Composable BoxScope.() -> Unit,
) {
    // Both Surface branches share this body, so padding and content stay identical whether or not
    // the card is clickable.
    val body: @Composable () -> Unit = {
        Box(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)) { content() }
    }
    val shape = RoundedCornerShape(24.dp)
    // The Surface overload that takes onClick adds click handling, so it is used only when a
    // handler exists.
    if (onClick != null) {
        Surface(
            onClick = onClick,
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = MaterialTheme.colorScheme.surface,
        ) { body() }
    } else {
        Surface(
            modifier = modifier.fillMaxWidth(),
            shape = shape,
            color = MaterialTheme.colorScheme.surface,
        ) { body() }
    }
}

val homeWashTile: Color
    @Composable get() = erpSettingsPageColor()

val homeWashInk: Color
    @Composable get() = Color(0xFF1C2B3A).toned()

val homeWashMuted: Color
    @Composable get() = Color(0xFF5B6B7B).toned()

/**
 * The first value of each pair is the key that homeRangeFor matches and that saveHomeRange accepts
 * for storage. The second value becomes the range label.
 */
val HomeRangePresets: List<Pair<String, String>> = listOf(
    "today" to "اليوم",
    "yesterday" to "أمس",
    "last7" to "آخر 7 أيام",
    "week" to "هذا الأسبوع",
    "month" to "هذا الشهر",
    "lastMonth" to "الشهر الماضي",
    "year" to "هذه السنة",
    "all" to "كل الفترات",
)

fun homeRangeFor(key: String): HomeRange {
    val now = Calendar.getInstance()
    val today = dayKey(now)
    // Each bound is computed on a clone of the same instant, so computing one bound never shifts
    // another.
    fun c(block: Calendar.() -> Unit) = (now.clone() as Calendar).apply(block)
    val label = HomeRangePresets.firstOrNull { it.first == key }?.second ?: "هذا الشهر"
    // "week" steps back day by day to the nearest Sunday, or stays on today if today is Sunday.
    // For "lastMonth" on 15 March, the start goes back one month and sets the day to 1 (1
    // February), and the end is 1 March minus one day (the last day of February). "all" has blank
    // bounds, which homeBuckets fills in.
    return when (key) {
        "today" -> HomeRange(key, label, today, today)
        "yesterday" -> c { add(Calendar.DAY_OF_YEAR, -1) }.let { val d = dayKey(it); HomeRange(key, label, d, d) }
        "last7" -> HomeRange(key, label, dayKey(c { add(Calendar.DAY_OF_YEAR, -6) }), today)
        "week" -> HomeRange(key, label, dayKey(c { while (get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) add(Calendar.DAY_OF_YEAR, -1) }), today)
        "lastMonth" -> HomeRange(
            key, label,
            dayKey(c { add(Calendar.MONTH, -1); set(Calendar.DATE, 1) }),
            dayKey(c { set(Calendar.DATE, 1); add(Calendar.DAY_OF_YEAR, -1) }),
        )
        "year" -> HomeRange(key, label, dayKey(c { set(Calendar.DAY_OF_YEAR, 1) }), today)
        "all" -> HomeRange(key, label, "", "")
        // "month" and any unknown key: the current month so far.
        else -> HomeRange("month", "هذا الشهر", dayKey(c { set(Calendar.DATE, 1) }), today)
    }
}

/** A range covering exactly one picked day, keyed "day", so it is never persisted. */
fun homeDayRange(key: String): HomeRange {
    // If the key does not parse, the title shows today's date while the range still carries the
    // raw key.
    val d = parseDay(key) ?: Calendar.getInstance()
    val title = SimpleDateFormat("EEEE، d MMMM yyyy", Locale.forLanguageTag("ar")).format(d.time)
    return HomeRange("day", title, key, key)
}

/** An arbitrary picked from–to range. */
fun homeCustomRange(from: String, to: String): HomeRange {
    // This orders the two keys so the range always runs forward; string comparison is enough for
    // zero-padded day keys.
    val a = if (from <= to) from else to
    val b = if (from <= to) to else from
    return HomeRange("custom", "${shortDay(a)} – ${shortDay(b)}", a, b)
}

fun loadHomeRange(context: Context): HomeRange {
    val prefs = context.getSharedPreferences("pelbevex_home", Context.MODE_PRIVATE)
    // Without a stored value, the range defaults to the current month.
    return homeRangeFor(prefs.getString("range", "month") ?: "month")
}

fun saveHomeRange(context: Context, range: HomeRange) {
    // "day" and "custom" keys are not presets, so they are never written, and the next load falls
    // back to the stored preset.
    if (HomeRangePresets.none { it.first == range.key }) return // day/custom aren't sticky
    context.getSharedPreferences("pelbevex_home", Context.MODE_PRIVATE)
        .edit().putString("range", range.key).apply()
}

fun pickHomeDay(context: Context, initial: String, onPicked: (String) -> Unit) {
    // If initial does not parse, the picker opens on today.
    val cal = parseDay(initial) ?: Calendar.getInstance()
    DatePickerDialog(
        context,
        { _, y, m, d -> onPicked("%04d-%02d-%02d".format(Locale.US, y, m + 1, d)) },
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE),
    ).show()
}

/** Split [from..to] into calendar-style buckets: daily for short ranges, weekly
 *  up to ~2 months, monthly beyond that. A blank start falls back to [earliest],
 *  or to the 12 months ending at the range end. */
fun homeBuckets(range: HomeRange, earliest: String): List<HomeBucket> {
    // A blank end means today.
    val to = parseDay(range.to.ifEmpty { dayKey(Calendar.getInstance()) }) ?: Calendar.getInstance()
    // A blank start uses the date part of earliest. If that also fails to parse, the start becomes
    // the first of the month eleven months before the end, which spans twelve months.
    val from = parseDay(range.from.ifEmpty { earliest.take(10) }) ?: (to.clone() as Calendar).apply { add(Calendar.MONTH, -11); set(Calendar.DATE, 1) }
    // parseDay pins both days to noon, so the difference rounds to whole days. A reversed range
    // clamps to 0; for example, the 1st to the 14th gives 13, which produces 14 daily buckets.
    val days = (Math.round((to.timeInMillis - from.timeInMillis) / 86_400_000.0).toInt()).coerceAtLeast(0)
    return when {
        // A single day: the week ending on it, one bucket per day.
        days == 0 -> buckets((to.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -6) }, 7)
        // Up to two weeks: one bucket per calendar day.
        days <= 13 -> buckets(from, days + 1)
        // Up to ~2 months: weekly buckets, each a range of days.
        days <= 62 -> {
            val out = mutableListOf<HomeBucket>()
            // Weeks start from the range start, not from a weekday. For 1 January to 20 February
            // (50 days), buckets start on 1, 8, 15 January and so on, and the last one is cut at
            // 20 February.
            val cur = from.clone() as Calendar
            while (!cur.after(to)) {
                val f = dayKey(cur)
                val endOfWeek = (cur.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, 6) }
                val t = dayKey(if (endOfWeek.after(to)) to.clone() as Calendar else endOfWeek)
                out += HomeBucket(f, t, shortDay(f))
                cur.add(Calendar.DAY_OF_YEAR, 7)
            }
            out
        }
        // Longer (year, all): one bucket per month, capped at the latest 12 months.
        else -> {
            val endMonth = (to.clone() as Calendar).apply { set(Calendar.DATE, 1) }
            val months = mutableListOf<Calendar>()
            // All months from the start month through the end month are listed, then only the
            // latest twelve are kept.
            val cur = (from.clone() as Calendar).apply { set(Calendar.DATE, 1) }
            while (!cur.after(endMonth)) {
                months += (cur.clone() as Calendar)
                cur.add(Calendar.MONTH, 1)
            }
            months.takeLast(12).map { m ->
                val end = (m.clone() as Calendar).apply { set(Calendar.DATE, getActualMaximum(Calendar.DATE)) }
                val title = SimpleDateFormat("MMMM", Locale.forLanguageTag("ar")).format(m.time)
                HomeBucket(dayKey(m), dayKey(end), "$title\n${m.get(Calendar.YEAR)}")
            }
        }
    }
}

/**
 * Each daily bucket label is "day/month" on one line and the Arabic weekday name on the next.
 */
private fun buckets(from: Calendar, dayCount: Int): List<HomeBucket> = (0 until dayCount).map { i ->
    val day = (from.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, i) }
    val key = dayKey(day)
    HomeBucket(key, key, "${day.get(Calendar.DATE)}/${day.get(Calendar.MONTH) + 1}\n${arabicDays[day.get(Calendar.DAY_OF_WEEK)] ?: ""}")
}

/**
 * Locale.US keeps the digits ASCII, so keys compare and parse consistently.
 */
private fun dayKey(c: Calendar): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)

/**
 * A parse exception or a null result yields null. Fixing the hour at noon keeps day arithmetic
 * away from midnight.
 */
private fun parseDay(key: String): Calendar? = runCatching {
    val c = Calendar.getInstance()
    c.time = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(key)!!
    c.set(Calendar.HOUR_OF_DAY, 12)
    c
}.getOrNull()

/**
 * A key that does not parse is shown unchanged.
 */
private fun shortDay(key: String): String = parseDay(key)?.let { "${it.get(Calendar.DATE)}/${it.get(Calendar.MONTH) + 1}" } ?: key

/**
 * This map is keyed by the Calendar DAY_OF_WEEK constants that buckets reads.
 */
private val arabicDays = mapOf(
    Calendar.SUNDAY to "الأحد",
    Calendar.MONDAY to "الاثنين",
    Calendar.TUESDAY to "الثلاثاء",
    Calendar.WEDNESDAY to "الأربعاء",
    Calendar.THURSDAY to "الخميس",
    Calendar.FRIDAY to "الجمعة",
    Calendar.SATURDAY to "السبت",
)
