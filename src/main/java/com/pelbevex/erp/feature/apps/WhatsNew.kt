/*
 * Shows an app's changelog as a "what's new" block on screen and, on demand, as a full-screen
 * history of every release. WhatsNewSection first shows the list cached in WhatsNewMemory.byApp
 * for the app. It then fetches the feed, parses it into WhatsNewEntry values, and writes the
 * result to both its own state and that cache. The first entry in the list is treated as the
 * latest release. The history dialog gets the whole list and reports closing through onBack, which
 * clears showHistory.
 */
package com.pelbevex.erp.feature.apps

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted

// Arabic month names for the human-friendly release dates.
private val arabicMonths = listOf(
    "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
    "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر",
)

/** One release in the feed: its date and its points. */
internal data class WhatsNewEntry(val date: String, val items: List<String>)

/** The feed of each app, kept for the life of the process. */
internal object WhatsNewMemory {
    val byApp = mutableMapOf<String, List<WhatsNewEntry>>()
}

/**
 * Any failure falls back to the raw string: a non-numeric part, fewer than three dash-separated
 * parts, or a month outside 1..12 that would index past arabicMonths. Because of toInt, a day
 * field of 05 prints as 5.
 */
private fun prettyDate(iso: String): String = runCatching {
    // Only the stamp's own calendar date (its first 10 chars, yyyy-MM-dd) counts;
    // anything unparsable falls back to the raw string.
    val (y, m, d) = iso.take(10).split('-').map { it.toInt() }
    "$d ${arabicMonths[m - 1]} $y"
}.getOrDefault(iso)

/**
 * “What’s New” changelog for one app: shows the most recent release's points by
 * default (a few, expandable), plus a “سجل التحديثات” view of ALL past releases.
 * `extra` adds one point that isn’t in the feed; `highlight` shows a
 * “في هذا التحديث:” label above the points.
 */
@Composable
fun WhatsNewSection(
    graph: AppGraph,
    app: String,
    highlight: Boolean = false,
    extra: String? = null,
) {
    // Keyed on app, so switching apps resets this to that app's cached list (null if never
    // fetched) before the new fetch finishes.
    var entries by remember(app) { mutableStateOf(WhatsNewMemory.byApp[app]) }
    // Neither flag is keyed on app, so an open history or expanded list carries over if the app
    // changes.
    var showHistory by remember { mutableStateOf(false) }
    var showAll by remember { mutableStateOf(false) }
    // Reruns whenever app changes. A failed request is swallowed, so the cached or null value
    // stays on screen.
    LaunchedEffect(app) {
        runCatching { graph.apiClient.get("/api/v1/apps/whats-new/$app").body }
            .onSuccess { body ->
                val arr = body.optJSONArray("entries")
                // A response without an "entries" array yields an empty list, which is still
                // stored. latest then becomes null, and only `extra` can keep the section visible.
                val list = (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                    val o = arr?.optJSONObject(i) ?: return@mapNotNull null
                    val items = o.optJSONArray("items")
                    // A missing "date" becomes an empty string, blank items are dropped, and
                    // entries left with no items are filtered out below.
                    WhatsNewEntry(
                        date = o.optString("date"),
                        items = (0 until (items?.length() ?: 0))
                            .map { items!!.optString(it) }
                            .filter { it.isNotBlank() },
                    )
                }.filter { it.items.isNotEmpty() }
                // Writing the state triggers recomposition. The cache write lets the next
                // composition for this app render at once.
                entries = list
                WhatsNewMemory.byApp[app] = list
            }
    }
    // The feed's order is trusted as-is; nothing here sorts by date.
    val latest = entries?.firstOrNull()
    // Nothing loaded and no `extra` → render nothing; a later successful load fills it.
    if (latest == null && extra == null) return
    // When only `extra` exists, shown is empty and only that point renders.
    val shown = latest?.items ?: emptyList()
    // animateContentSize smooths the height change when showAll toggles.
    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 26.dp)
            .animateContentSize(tween(220)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "ما الجديد", color = purchaseInk,
                fontWeight = FontWeight.Bold, fontSize = 16.sp,
                modifier = Modifier.weight(1f),
            )
            // The date label is skipped when the latest entry's date is blank.
            latest?.date?.takeIf { it.isNotBlank() }?.let {
                Text(prettyDate(it), color = purchaseMuted, fontSize = 12.sp)
            }
        }
        if (highlight) {
            Text(
                "في هذا التحديث:", color = MaterialTheme.colorScheme.primary,
                fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // `extra` first (when present), then the latest release's points.
        extra?.let { PointLine(it) }
        (if (showAll) shown else shown.take(4)).forEach { PointLine(it) }
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The toggle appears only above four points. For example, with six points four are
            // listed and the label counts six; `extra` is never counted.
            if (shown.size > 4) {
                TextButton(
                    onClick = { showAll = !showAll },
                    contentPadding = PaddingValues(horizontal = 0.dp),
                ) {
                    Text(if (showAll) "أقل" else "كل التغييرات (${shown.size})")
                }
            }
            // History is offered only with two or more entries, since a single release is already
            // fully shown above.
            if ((entries?.size ?: 0) > 1) {
                TextButton(
                    onClick = { showHistory = true },
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) { Text("سجل التحديثات") }
            }
        }
    }
    // The history opens as its own full-screen page.
    if (showHistory) {
        // The whole list goes to the history, including the latest release.
        WhatsNewHistoryPage(entries ?: emptyList(), onBack = { showHistory = false })
    }
}

/**
 * “سجل التحديثات” as a full-screen Dialog with back navigation (back arrow +
 * system Back), one block per release date.
 */
@Composable
private fun WhatsNewHistoryPage(entries: List<WhatsNewEntry>, onBack: () -> Unit) {
    // System Back routes through onDismissRequest to onBack, which hides the page. Disabling the
    // platform width lets the Surface fill the screen.
    Dialog(
        onDismissRequest = onBack,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            // With decorFitsSystemWindows false, content draws under the system bars, so these
            // paddings keep the header and list clear of them.
            Column(
                Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding(),
            ) {
                Row(
                    Modifier.padding(start = 4.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "رجوع")
                    }
                    Text(
                        "سجل التحديثات", color = purchaseInk,
                        fontWeight = FontWeight.Bold, fontSize = 19.sp,
                    )
                }
                // Only the release list scrolls; the header row above it stays fixed.
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, end = 24.dp, bottom = 28.dp),
                    verticalArrangement = Arrangement.spacedBy(22.dp),
                ) {
                    entries.forEach { e ->
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Each release date goes through prettyDate, so a malformed date shows
                            // as its raw text.
                            Text(
                                prettyDate(e.date), color = purchaseInk,
                                fontWeight = FontWeight.SemiBold, fontSize = 14.sp,
                            )
                            e.items.forEach { PointLine(it) }
                        }
                    }
                }
            }
        }
    }
}
