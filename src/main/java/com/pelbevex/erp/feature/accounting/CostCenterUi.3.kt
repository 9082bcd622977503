/*
 * Builds the cost-center profitability screen. Journals are narrowed to the chosen period and
 * their revenue, direct-cost and expense lines are summed per cost center, with one extra row for
 * lines that carry no registered center. The result list is then filtered by the sheet filters and
 * the search query, and sorted. The same list feeds two places: the skeleton handed to the report
 * sink, and the executive table on the first tab. The other two tabs hand off to the centers and
 * links editors.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.finance.FinPeriod
import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.feature.purchases.PurchasePage
import com.pelbevex.erp.ui.theme.PelbevexTabRow

/**
 * شاشة مراكز التكلفة — تقرير ربحية لكل مركز (إيرادات/تكلفة مباشرة/مصروفات/الربح)
 * مع فلاتر (الفترة/النوع/المراكز بلا حركة)، وقسم «غير موزّع»، وأكبر الحسابات
 * المساهمة لكل مركز؛ إضافة إلى تبويبَي إدارة المراكز والربط.
 */
@Composable
fun AccountingCostCentersPage(
    journals: List<JournalEntry>,
    query: String,
    onQuery: (String) -> Unit,
    sink: AccountingReportSink,
    graph: AppGraph, tenant: String,
) {
    // سطر حساب إيرادات/تكاليف من قيد: رقم القيد، الحساب، اسم المركز (أو فارغ)، التسمية،
    // المبلغ، والنوع (0 إيراد/1 تكلفة مباشرة/2 مصروف).
    data class Line(
        val entry: String, val code: String, val name: String,
        val center: String, val label: String, val v: Double, val type: Int,
    )

    // Only the tab index uses rememberSaveable, so it survives configuration changes. The filter
    // values below use plain remember and reset when the screen is recreated.
    var view by androidx.compose.runtime.saveable.rememberSaveable { androidx.compose.runtime.mutableIntStateOf(0) }
    var period by remember { mutableStateOf(FinPeriod.ThisYear) }
    var kind by remember { mutableStateOf("الكل") }
    var idle by remember { mutableStateOf(false) }       // اعتبار المراكز غير المستخدمة
    // Counts the filters that differ from their defaults, so the sheet badge reads from 0 to 3.
    // For example, a different period plus the idle toggle gives 2.
    val filterCount = listOf(period != FinPeriod.ThisYear, kind != "الكل", idle).count { it }
    // onClear restores exactly the defaults that filterCount compares against, which brings the
    // badge back to zero.
    AccFilterSheet(
        activeCount = filterCount,
        onClear = { period = FinPeriod.ThisYear; kind = "الكل"; idle = false },
    ) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FilterGroup("الفترة") {
            FilterChipPicker(options = FinPeriod.entries, selected = period, label = { it.label },
                icon = { it.icon }, onSelect = { period = it })
        }
        FilterGroup("النوع") {
            FilterChipPicker(options = listOf("الكل", "إنتاج", "إدارة"), selected = kind,
                label = { it }, onSelect = { kind = it })
        }
        FilterGroup {
            FlagToggle(label = "إظهار المراكز غير المستخدمة", icon = "📂", checked = idle,
                onToggle = { idle = it })
        }
    }
    }

    // A null start means the period has no lower bound. The end date is always present and is
    // treated as inclusive below.
    val (from, to) = period.range()
    // Recomputed only when the journals, the period or the registered centers change. The kind,
    // idle and query filters are applied afterwards, so changing them does not re-aggregate.
    val results = remember(journals, period, CostCenters.centers) {
        // An entry whose date cannot be parsed is dropped from every total. Otherwise the date
        // must satisfy from ≤ date ≤ to.
        val posted = journals.filter { j ->
            FinanceBook.parseDate(j.entryDate)?.let { d ->
                (from == null || !d.isBefore(from)) && !d.isAfter(to)
            } ?: false
        }
        // Each journal line becomes at most one Line. Accounts outside classes 4, 5 and 6 return
        // null and are skipped.
        val lines = posted.flatMap { j ->
            j.lines.mapNotNull { l ->
                val t = when {
                    // Order matters here: the "51" test must come before the generic "5" test.
                    // Traced: 4100 → 0, 5101 → 1, 5200 → 2, 6100 → 2, 1100 → skipped.
                    l.accountCode.startsWith("4") -> 0
                    l.accountCode.startsWith("51") -> 1          // تكلفة مباشرة
                    l.accountCode.startsWith("5") || l.accountCode.startsWith("6") -> 2
                    else -> return@mapNotNull null
                }
                // إيراد: دائن − مدين. تكلفة/مصروف: مدين − دائن.
                val v = if (t == 0) l.credit - l.debit else l.debit - l.credit
                // The center field is the registered center's name, or "" when the code is not a
                // registered center. The label keeps the raw code, or the no-center text when the
                // code is blank, so unassigned lines can still be told apart.
                Line(
                    j.entryNo, l.accountCode, l.accountName,
                    if (CostCenters.isCenter(l.costCenter)) CostCenters.nameOf(l.costCenter) else "",
                    l.costCenter.ifBlank { "بلا مركز" }, v, t,
                )
            }
        }
        // Every unassigned line lands under the key "". That key is excluded from known and
        // handled as the separate row after the + below.
        val byCenter = lines.groupBy { it.center }
        val orgWide = CostCenters.centers.map { it.name }
        // All registered centers are listed even with no lines, giving entries = 0. Non-blank
        // names seen only in the lines are added too, and distinct keeps each name once.
        val known = (orgWide + byCenter.keys.filter { it.isNotBlank() }).distinct()
        known.map { name ->
            val ls = byCenter[name].orEmpty()
            val rev = ls.filter { it.type == 0 }.sumOf { it.v }
            val cogs = ls.filter { it.type == 1 }.sumOf { it.v }
            val opex = ls.filter { it.type == 2 }.sumOf { it.v }
            // entries counts distinct entry numbers. A journal that posts three lines to the same
            // center counts as one.
            CenterResult(
                name = name, assigned = true,
                revenue = rev, cogs = cogs, opex = opex,
                entries = ls.map { it.entry }.distinct().size,
                contributors = ls.groupBy { "${it.code} ${it.name}" }
                    .map { it.key to it.value.sumOf { l -> if (l.type == 0) l.v else -l.v } }
                    .filter { kotlin.math.abs(it.second) >= 0.005 }
                    .sortedByDescending { kotlin.math.abs(it.second) }.take(5),
                drivers = emptyList(),
            )
        } + listOfNotNull(byCenter[""]?.let { ls ->
            CenterResult(
                "غير موزّع", false,
                ls.filter { it.type == 0 }.sumOf { it.v },
                ls.filter { it.type == 1 }.sumOf { it.v },
                ls.filter { it.type == 2 }.sumOf { it.v },
                ls.map { it.entry }.distinct().size, emptyList(),
                ls.groupBy { it.label }
                    .map { it.key to it.value.sumOf { l -> if (l.type == 0) l.v else -l.v } }
                    .sortedByDescending { kotlin.math.abs(it.second) },
            )
        })
    }

    // A name missing from this map yields null. It then passes the kind filter only under the
    // "all" option.
    val kindOf = CostCenters.centers.associate { it.name to it.kind }
    // The unassigned row always passes the kind filter, but the search query can hide it because
    // its name is matched like any other. The sort puts assigned centers first (false sorts before
    // true), then orders by revenue + cogs + opex descending.
    val shown = results
        .filter { idle || it.entries > 0 }
        .filter { kind == "الكل" || !it.assigned || kindOf[it.name] == kind }
        .filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
        .sortedWith(compareBy<CenterResult> { !it.assigned }.thenByDescending { it.revenue + it.cogs + it.opex })
    // Totals cover only the rows left after filtering, so hidden centers do not contribute.
    val totRev = shown.sumOf { it.revenue }
    val totCost = shown.sumOf { it.cogs + it.opex }
    val unassigned = shown.firstOrNull { !it.assigned }

    fun money(n: Double) = FinFormat.amount2(n)

    // The lambda is reassigned on every recomposition, so the sink always sees the current
    // filtered list and totals.
    sink.build = {
        AccPageSkeleton(
            filters = null,   // الفلاتر في الورقة أعلى الصفحة
            actions = emptyList(),
            stats = listOf(
                "إجمالي إيرادات المراكز (بعد المرتجع)" to money(totRev),
                "إجمالي التكاليف والمصروفات" to money(totCost),
                "صافي ربحية المراكز" to money(totRev - totCost),
                "معدّل التحميل" to FinFormat.percent(if (totRev != 0.0) totCost / totRev else 0.0),
                "مراكز مُمثَّلة" to shown.count { it.assigned }.toString(),
                "إبلاغ للإدارة" to "$",
            ),
            detail = shown.map { r ->
                DetailRow(
                    if (r.assigned) r.name else "🔀 ${r.name} (على مستوى الشركة)",
                    listOf(
                        "الإيرادات" to money(r.revenue),
                        "التكلفة المباشرة وغيرها" to money(r.cogs),
                        "مصروفات" to money(r.opex),
                        "صافي الربحية" to money(r.revenue - r.cogs - r.opex),
                        "هامش %" to FinFormat.percent(
                            if (r.revenue != 0.0) (r.revenue - r.cogs - r.opex) / r.revenue else 0.0,
                        ),
                        "أكثر الحسابات إسهاماً" to r.contributors.take(4)
                            .joinToString(" • ") { "${it.first} ${FinFormat.amount(it.second)}" },
                        "أكثر البنود المحرّكة" to r.drivers.take(4)
                            .joinToString(" • ") { "${it.first} ${FinFormat.amount(it.second)}" },
                        "قيود مُرحَّلة" to r.entries.toString(),
                    ),
                )
            },
            unassigned = shown.firstOrNull { !it.assigned }?.let { u ->
                MutedNote(
                    title = "🔀 مصروفات غير موزّعة على مركز — ${money(u.cogs + u.opex)}",
                    body = "أكبر الحسابات: " + u.contributors.take(5)
                        .joinToString("، ") { it.first + " " + FinFormat.amount(it.second) },
                    level = tint(Palette.Amber),
                    cta = "توزيع تلقائي على المراكز النشطة (تجريبي)",
                )
            },
            employees = emptyList(),
            prompt = "حلّل أداء مراكز التكلفة، حدّد الأعلى ربحية/تكلفة، وأخطر حالة خسارة وأسبابها.",
        )
    }

    // ───── جدول تنفيذي — مراكز التكلفة ─────
    Column(
        modifier = Modifier.fillMaxSize().background(PurchasePage),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // The tab indexes 0, 1 and 2 line up with the branches of the when below.
        PelbevexTabRow(selectedTabIndex = view) {
            listOf("التقرير", "المراكز", "الربط").forEachIndexed { i, t ->
                Tab(selected = view == i, onClick = { view = i }, text = { Text(t, maxLines = 1) })
            }
        }
        // Any index other than 0 or 1 falls to the links editor.
        when (view) {
            0 -> androidx.compose.foundation.lazy.LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 12.dp, end = 12.dp, top = 6.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item { SectionTitle("مراكز التكلفة — ربحيتي لكل مركز") }
                // Shown only when the filters leave no rows. The hint is told whether a search
                // query is active.
                if (shown.isEmpty()) item {
                    Text(
                        FinFormat.emptyHint(shown.isEmpty(), hasFilter = query.isNotBlank()),
                        color = TextSecondary, fontSize = 11.sp, maxLines = 3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Every row is computed from the same shown list used for the sink.
                items(shown) { r ->
                    val profit = r.revenue - r.cogs - r.opex
                    AppCard(padding = 10.dp) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                if (r.assigned) r.name else "🔀 ${r.name} (على مستوى الشركة)",
                                fontSize = 12.sp, fontWeight = FontWeight.Black, color = TextPrimary,
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(0.14f),
                            )
                            Text(
                                money(r.revenue), fontSize = 11.sp, color = TextPrimary,
                                modifier = Modifier.weight(0.12f),
                            )
                            // This column is the combined direct cost plus expenses. The next
                            // column repeats expenses alone.
                            Text(
                                money(r.cogs + r.opex), fontSize = 11.sp,
                                color = tint(CustomerPayment_Amber),
                                modifier = Modifier.weight(0.12f),
                            )
                            Text(
                                money(r.opex), fontSize = 11.sp, color = TextPrimary,
                                modifier = Modifier.weight(0.12f),
                            )
                            // Green covers zero and positive profit, and rose covers losses.
                            Text(
                                money(profit), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                color = tint(if (profit >= 0) Palette.Green else Palette.Rose),
                                modifier = Modifier.weight(0.14f),
                            )
                            // Zero revenue shows 0% instead of dividing.
                            Text(
                                FinFormat.percent(if (r.revenue != 0.0) profit / r.revenue else 0.0),
                                fontSize = 11.sp, color = TextPrimary,
                                modifier = Modifier.weight(0.12f),
                            )
                            // Shows only the single largest contributor, or a dash when the list
                            // is empty.
                            Text(
                                r.contributors.firstOrNull()?.let { "${it.first} ${FinFormat.amount(it.second)}" }
                                    ?: "—",
                                fontSize = 10.sp, color = TextSecondary, maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(0.16f),
                            )
                            Text(
                                r.drivers.firstOrNull()?.let { "${it.first} ${FinFormat.amount(it.second)}" }
                                    ?: "—",
                                fontSize = 10.sp, color = AccentDeep, maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.weight(0.16f),
                            )
                            // Status priority: the unassigned row is always flagged for review in
                            // amber before profit is checked. Assigned centers are rose when at a
                            // loss and green otherwise.
                            Text(
                                if (r.assigned) "مُتابَع" else "مراجعة",
                                fontSize = 11.sp, fontWeight = FontWeight.Bold,
                                color = tint(
                                    when {
                                        !r.assigned -> CustomerPayment_Amber
                                        profit < 0 -> Palette.Rose
                                        else -> Palette.Green
                                    },
                                ),
                                modifier = Modifier.weight(0.10f),
                            )
                        }
                    }
                }
            }
            // ─── إدارة مراكز التكلفة ───
            1 -> CentersEditor(graph, tenant, journals)
            // ─── ربط التحليل ───
            else -> LinksEditor(graph, tenant)
        }
    }
}
