/*
 * Business-intelligence engines run on the device over the sections that EngineSnapshotBuilder
 * extracts from the sync snapshot for the chosen months: sales momentum, collection of
 * receivables, stock cover, supplier concentration and the overall health that combines them.
 * Each engine yields a 0–100 score, critical and warning findings and key figures; results and the
 * health overview stay in EnginesMemory for the session.
 */
package com.pelbevex.erp.feature.engines

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Locale

/** The engines of the page, by the ids the sections catalogue opens ("Engine:<id>"); "health" combines the others. */
val EngineCatalog: List<EngineInfo> = listOf(
    EngineInfo("health", "صحة المنشأة", "مؤشر عام يجمع نتائج المحركات الأخرى مع التنبيهات الحرجة.", "favorite", "عام", listOf("sales", "purchases", "items")),
    EngineInfo("sales", "زخم المبيعات", "يقارن مبيعات النصف الأخير من الفترة بالنصف الأول ويكشف التراجع.", "trending_up", "المبيعات", listOf("sales")),
    EngineInfo("early-warning", "التحصيل والإنذار المبكر", "فواتير آجلة تجاوزت موعد استحقاقها دون سداد كامل.", "warning", "المالية", listOf("sales")),
    EngineInfo("stock", "تغطية المخزون", "أصناف نفدت أو نزلت عن حد إعادة الطلب.", "inventory", "المخزون", listOf("items")),
    EngineInfo("suppliers", "مخاطر الموردين", "تركّز المشتريات في مورد واحد.", "local_shipping", "المشتريات", listOf("purchases")),
)

/**
 * Entries that are not JSON objects are skipped rather than failing, so a missing or mixed array
 * simply yields fewer rows and every engine reads what is left.
 */
private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Locale.US keeps the comma grouping and the dot decimal whatever the device language, so 1234.5
 * always reads "1,234.50".
 */
private fun fmt(v: Double) = String.format(Locale.US, "%,.2f", v)

/**
 * Runs engine [id] over [data] (EngineSnapshotBuilder output): {score, critical[], warnings[], figures{}}.
 * Health averages the other scores and adds their findings.
 */
fun runEngine(id: String, data: JSONObject, today: LocalDate = LocalDate.now()): JSONObject {
    // The score starts at 100, and an id with no branch below falls through unchanged, so it
    // returns 100 with no findings and no figures.
    val critical = JSONArray(); val warnings = JSONArray(); val figures = JSONObject()
    var score = 100.0
    when (id) {
        "sales" -> {
            // A snapshot without a "sales" array gives an empty list, which leads to the no-sales
            // branch below.
            val rows = data.optJSONArray("sales")?.objects().orEmpty()
            // Only ISO dates (yyyy-MM-dd) parse; rows with other dates are left out of the date
            // range but still count in the total on the next line.
            val dates = rows.mapNotNull { runCatching { LocalDate.parse(it.optString("date")) }.getOrNull() }
            val total = rows.sumOf { it.optDouble("total", 0.0) }
            figures.put("المبيعات", fmt(total))
            // The score is fixed at 40 when no row has a parsable date, even if some rows carry
            // totals.
            if (dates.isEmpty()) { warnings.put("لا مبيعات في الفترة."); score = 40.0 } else {
                // The period bounds set by the caller take priority; without them the earliest and
                // latest sale dates are used.
                val start = runCatching { LocalDate.parse(data.optString("periodStart")) }.getOrNull() ?: dates.min()
                val end = runCatching { LocalDate.parse(data.optString("periodEnd")) }.getOrNull() ?: dates.max()
                // Integer division splits the span in two, so a 90-day period puts the midpoint 45
                // days after the start.
                val mid = start.plusDays((end.toEpochDay() - start.toEpochDay()) / 2)
                // ISO date strings compare in date order as plain strings; a row whose date is
                // empty compares below any date and falls into the first half.
                val first = rows.filter { it.optString("date") <= mid.toString() }.sumOf { it.optDouble("total", 0.0) }
                // The second half is derived from the total, so it holds every row after the
                // midpoint, including rows whose dates compare after it as strings.
                val second = total - first
                // With no sales in the first half, growth is taken as zero, even if the second
                // half has sales.
                val growth = if (first > 0) (second - first) / first else 0.0
                figures.put("النمو بين نصفي الفترة", String.format(Locale.US, "%.1f%%", growth * 100))
                // Scores sit on a baseline of 70 plus one point per percent of growth: first 1,000
                // and second 800 give growth −0.2 and a score of 50; growth of +0.3 or more caps
                // at 100, and −0.7 or less floors at 0.
                score = (70 + growth * 100).coerceIn(0.0, 100.0)
                // A drop of more than 25% is critical; in the example above, −20% only adds the
                // mild warning.
                if (growth < -0.25) critical.put("تراجع المبيعات أكثر من 25% في النصف الأخير من الفترة.")
                else if (growth < 0) warnings.put("المبيعات في تراجع خفيف.")
            }
        }
        "early-warning" -> {
            // Lines that share an invoice number make up one invoice, so a multi-line invoice is
            // judged once.
            val invoices = data.optJSONArray("sales")?.objects().orEmpty().groupBy { it.optString("invoiceNo") }
            var overdue = 0.0; var open = 0.0; var count = 0
            invoices.values.forEach { lines ->
                val total = lines.sumOf { it.optDouble("total", 0.0) + it.optDouble("tax", 0.0) }
                val left = (total - lines.first().optDouble("paid", 0.0)).coerceAtLeast(0.0)
                open += left
                val due = runCatching { LocalDate.parse(lines.first().optString("dueDate")) }.getOrNull()
                // The 0.005 margin ignores sub-cent remainders from rounding; an invoice with no
                // parsable due date, or due today, is never counted as overdue.
                if (left > 0.005 && due != null && due.isBefore(today)) { overdue += left; count++ }
            }
            // JSONObject.put returns the same object, which lets the three figures chain.
            figures.put("الذمم المفتوحة", fmt(open)).put("المتأخر", fmt(overdue)).put("فواتير متأخرة", count)
            val share = if (open > 0) overdue / open else 0.0
            // The score is the share of open receivables that is not overdue: 3,000 overdue out of
            // 10,000 open gives 0.3 and a score of 70. With nothing open, the score is 100.
            score = (100 - share * 100).coerceIn(0.0, 100.0)
            // Above one half, the critical finding replaces the count warning, so the two never
            // appear together.
            if (share > 0.5) critical.put("أكثر من نصف الذمم المفتوحة متأخرة السداد.") else if (count > 0) warnings.put("$count فاتورة تجاوزت موعد الاستحقاق.")
        }
        "stock" -> {
            // Items without a "tracked" flag count as tracked; only an explicit false leaves them
            // out.
            val items = data.optJSONArray("items")?.objects().orEmpty().filter { it.optBoolean("tracked", true) }
            // Zero or negative stock counts as out of stock.
            val out = items.count { it.optDouble("onHand", 0.0) <= 0.0 }
            // Low means positive stock at or under the minimum; an item without a minimum defaults
            // to 0 and so is never low.
            val low = items.count { val q = it.optDouble("onHand", 0.0); q > 0 && q <= it.optDouble("minimum", 0.0) }
            figures.put("الأصناف", items.size).put("نافدة", out).put("تحت حد الطلب", low)
            // An out-of-stock item costs a full share of the score and a low item half a share: 20
            // items with 2 out and 4 low give 100 × (20 − 2 − 2) / 20 = 80. No items gives 100.
            score = if (items.isEmpty()) 100.0 else (100.0 * (items.size - out - low * 0.5) / items.size).coerceIn(0.0, 100.0)
            // Both findings can fire together; out-of-stock and low items are disjoint, so no item
            // is counted twice.
            if (out > 0) critical.put("$out صنف نفد من المخزون.")
            if (low > 0) warnings.put("$low صنف نزل عن حد إعادة الطلب.")
        }
        "suppliers" -> {
            val rows = data.optJSONArray("purchases")?.objects().orEmpty()
            // All purchase rows for the same party are summed, giving one total per supplier.
            val bySupplier = rows.groupBy { it.optString("party") }.mapValues { (_, l) -> l.sumOf { it.optDouble("total", 0.0) } }
            val total = bySupplier.values.sum()
            // On a tie, maxByOrNull keeps the first supplier it met.
            val top = bySupplier.maxByOrNull { it.value }
            val share = if (total > 0 && top != null) top.value / total else 0.0
            figures.put("المشتريات", fmt(total)).put("الموردون", bySupplier.size)
            top?.let { figures.put("أكبر مورد", "${it.key} (${String.format(Locale.US, "%.0f%%", share * 100)})") }
            // Concentration up to 30% costs nothing; each point above it costs 1.4 points: a 50%
            // share scores 72, 70% scores 44, and a single supplier with 100% scores 2.
            score = (100 - (share - 0.3).coerceAtLeast(0.0) * 140).coerceIn(0.0, 100.0)
            // Above 70% the critical finding replaces the warning, which starts above 50%.
            if (share > 0.7) critical.put("أكثر من 70% من المشتريات من مورد واحد.") else if (share > 0.5) warnings.put("تركّز مرتفع للمشتريات في مورد واحد.")
        }
        "health" -> {
            // The other four catalogue engines are run again on the same data and date; excluding
            // "health" here is what stops the call from recursing into itself.
            val parts = EngineCatalog.filter { it.id != "health" }.map { it.id to runEngine(it.id, data, today) }
            // A plain average of the engines' whole-number scores, each weighing the same.
            score = parts.map { it.second.optDouble("score", 0.0) }.average()
            parts.forEach { (key, r) ->
                figures.put(EngineCatalog.first { it.id == key }.title, r.optInt("score"))
                // Findings are copied in catalogue order, critical and warnings kept apart.
                r.optJSONArray("critical")?.let { a -> for (i in 0 until a.length()) critical.put(a.optString(i)) }
                r.optJSONArray("warnings")?.let { a -> for (i in 0 until a.length()) warnings.put(a.optString(i)) }
            }
            // Each critical finding takes 5 more points off: an average of 70 with two critical
            // findings becomes 60.
            score = (score - critical.length() * 5).coerceIn(0.0, 100.0)
        }
    }
    // toInt truncates, so 72.9 is reported as 72.
    return JSONObject().put("engine", id).put("score", score.toInt()).put("critical", critical).put("warnings", warnings).put("figures", figures)
}

/**
 * Scores of 75 and above show green, scores from 50 up to 75 show amber, and lower scores show
 * red.
 */
private fun scoreColor(score: Int) = when { score >= 75 -> Color(0xFF15803D); score >= 50 -> Color(0xFFB45309); else -> Color(0xFFDC2626) }

/** [id] opens one engine ("" shows all). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EnginesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit, id: String = "") {
    // Without a user, the tenant is an empty string and is still passed to the repository.
    val tenant = user?.tenantId.orEmpty()
    // The value from peekSnapshot seeds the state; while it is null the screen shows the loading
    // text.
    var snapshot by remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // The month window is restored from EnginesMemory, so a choice made earlier in the session is
    // kept.
    var months by remember { mutableStateOf(EnginesMemory.months) }
    // Keyed on id so a new route resets the view; an id that is not in the catalogue gives null,
    // which shows every engine.
    var open by remember(id) { mutableStateOf(id.takeIf { i -> EngineCatalog.any { it.id == i } }) }
    // A failing cachedSnapshot is ignored, and the collection then keeps replacing the snapshot
    // until the tenant changes or the screen leaves composition.
    LaunchedEffect(tenant) {
        runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshot = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    // Recomputed only when the snapshot or the month window changes, not on every recomposition.
    val results = remember(snapshot, months) {
        val s = snapshot ?: return@remember emptyMap<String, JSONObject>()
        // The window is saved to EnginesMemory only once results are actually computed for it.
        EnginesMemory.months = months
        // One extraction covers the union of the sections that all engines need.
        val needs = EngineCatalog.flatMap { it.needs }.distinct()
        // A range held in EnginesMemory overrides the month window for both the extraction and the
        // period bounds; without one, both ends are null.
        val (from, to) = EnginesMemory.range ?: (null to null)
        val data = EngineSnapshotBuilder.build(s, user, needs, months, from, to)
        val now = LocalDate.now()
        // Months are clamped to 1–36; with 3, the start is the first day of the month two months
        // before the current one, and the end is today unless a range end is set.
        data.put("periodStart", (from ?: now.withDayOfMonth(1).minusMonths((months.coerceIn(1, 36) - 1).toLong())).toString()).put("periodEnd", (to ?: now).toString())
        // Health also reruns the other engines internally, so those four are computed twice per
        // pass.
        EngineCatalog.associate { it.id to runEngine(it.id, data) }.also { r ->
            EnginesMemory.results.clear(); EnginesMemory.results.putAll(r)
            // The health result and its time are kept as the session's overview, next to the full
            // result map.
            EnginesMemory.overview = r["health"]; EnginesMemory.overviewAt = LocalDateTime.now().toString()
        }
    }
    // The back arrow first closes a single engine that was opened from inside the page; when the
    // screen was entered for a given id, it leaves at once.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(EngineCatalog.firstOrNull { it.id == open }?.title ?: "المحركات الذكية") },
            navigationIcon = { IconButton(onClick = { if (open != null && id.isBlank()) open = null else onBack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chips offer 3, 6, 12 and 24 months; a stored window of any other length
                // shows no chip as selected.
                listOf(3, 6, 12, 24).forEach { m -> FilterChip(selected = months == m, onClick = { months = m }, label = { Text("$m شهرًا") }) }
            }
            // return@Column stops drawing the rest of the column while loading; the chips above
            // stay usable.
            if (snapshot == null) { Text("جارٍ تحميل البيانات…"); return@Column }
            // Without an open engine every card is listed; with one, only its card is listed.
            val shown = EngineCatalog.filter { open == null || it.id == open }
            shown.forEach { info ->
                val r = results[info.id] ?: return@forEach
                val score = r.optInt("score")
                // Tapping a card opens that engine; tapping the open card again keeps it open.
                Card(Modifier.fillMaxWidth().clickable { open = info.id }) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Row {
                            Text(info.title, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            Text("$score / 100", color = scoreColor(score), fontWeight = FontWeight.Bold)
                        }
                        Text(info.description, style = MaterialTheme.typography.bodySmall)
                        // Figures appear only in the single-engine view; the list shows just the
                        // score, the description and the critical findings.
                        if (open != null) {
                            val f = r.optJSONObject("figures") ?: JSONObject()
                            f.keys().forEach { k -> Row { Text(k, Modifier.weight(1f)); Text(f.optString(k)) } }
                        }
                        r.optJSONArray("critical")?.let { a -> for (i in 0 until a.length()) Text("● ${a.optString(i)}", color = Color(0xFFDC2626)) }
                        if (open != null) r.optJSONArray("warnings")?.let { a -> for (i in 0 until a.length()) Text("● ${a.optString(i)}", color = Color(0xFFB45309)) }
                    }
                }
            }
        }
    }
}
