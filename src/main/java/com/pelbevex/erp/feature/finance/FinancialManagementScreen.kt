/*
 * Financial management: the dashboard (revenue, expenses, net profit and cash with last year's
 * figures, the monthly combo chart and the cash area chart), vertical and horizontal analysis of
 * the income statement and the financial position, the financial ratios and the comprehensive
 * report. Everything is computed on the device from the tenant's ledger (FinanceBook over the
 * sync snapshot); each page can be shared as a PDF report.
 */
package com.pelbevex.erp.feature.finance

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.data.finance.FiData
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.finance.FinancialComprehensive
import com.pelbevex.erp.data.finance.FinancialIndicators
import com.pelbevex.erp.data.finance.FinancialRatios
import com.pelbevex.erp.data.finance.FinancialStatements
import com.pelbevex.erp.data.finance.FrData
import com.pelbevex.erp.data.finance.StatementReport
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

/** Reloads the tenant's snapshot from the server; the screen rebuilds its figures from it. */
internal fun financialManagementScreenRefresh(
    tenant: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    graph: AppGraph,
    snapshot: MutableState<in NativeErpSnapshot>,
) {
    // While a refresh is running, further taps are ignored, so requests never overlap.
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        // On failure the old snapshot stays; either way the flag is cleared next. The `in`
        // projection of the snapshot parameter lets it take the screen's nullable state.
        runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }.onSuccess { snapshot.value = it }
        refreshing.value = false
    }
}

/**
 * The first column holds the line title at double width, followed by one number column per period
 * title; each row keeps its line's indent.
 */
private fun statementReport(title: String, s: StatementReport): ReportSection.Table = ReportSection.Table(
    title,
    listOf(ReportColumn("البند", 2f)) + s.titles.map { ReportColumn(it, 1f, ReportAlign.Number) },
    s.lines.map { l -> ReportRow(listOf(l.title) + l.values.map { FinFormat.amount(it) }, indent = l.indent) },
)

/** The PDF report of [page] from the figures it shows. */
internal fun financialReport(page: FinancialPage, f: FiData, r: FrData, income: StatementReport, position: StatementReport): PelbevexReport {
    // The period shown is the range of the dashboard figures, even for the statement pages.
    val period = "${FinFormat.date(f.from)} — ${FinFormat.date(f.to)}"
    // Each KPI note compares the current figure with the matching one from the previous period;
    // cash is compared with its previous balance.
    val kpis = listOf(
        ReportKpi("الإيرادات", FinFormat.money(f.current.revenue), note = FinFormat.change(f.current.revenue, f.previous.revenue)),
        ReportKpi("المصروفات", FinFormat.money(f.current.expenses), note = FinFormat.change(f.current.expenses, f.previous.expenses)),
        ReportKpi("صافي الربح", FinFormat.money(f.current.net), note = FinFormat.change(f.current.net, f.previous.net)),
        ReportKpi("النقدية", FinFormat.money(f.cash), note = FinFormat.change(f.cash, f.cashPrevious)),
    )
    // Built once here and reused by both the Ratios and the Comprehensive pages.
    val ratios = ReportSection.Table(
        "النسب المالية",
        listOf(ReportColumn("النسبة", 2f), ReportColumn("القيمة", 1f, ReportAlign.Number), ReportColumn("التقييم")),
        r.results.map { ReportRow(listOf(it.def.name, FinancialRatios.format(it.def, it.value), FinancialRatios.statusText(it.grade))) },
    )
    val sections = when (page) {
        FinancialPage.Dashboard -> listOf(ReportSection.Table(
            "الحركة الشهرية",
            listOf(ReportColumn("الشهر"), ReportColumn("الإيرادات", 1f, ReportAlign.Number), ReportColumn("المصروفات", 1f, ReportAlign.Number), ReportColumn("الصافي", 1f, ReportAlign.Number)),
            f.months.indices.map { i -> ReportRow(listOf(f.months[i], FinFormat.amount(f.monthRevenue[i]), FinFormat.amount(f.monthExpenses[i]), FinFormat.amount(f.monthNet[i]))) },
        ))
        FinancialPage.Vertical, FinancialPage.Horizontal -> listOf(statementReport("قائمة الدخل", income), statementReport("المركز المالي", position))
        FinancialPage.Ratios -> listOf(ratios)
        FinancialPage.Comprehensive -> {
            // Only the first value of the score pair is used here.
            val score = FinancialRatios.score(r).first
            listOf(
                ReportSection.Paragraph("الخلاصة", FinancialComprehensive.summary(f, r, score).joinToString("\n")),
                ReportSection.Facts("نقاط القوة", FinancialComprehensive.strengths(r)),
                ReportSection.Facts("نقاط الضعف", FinancialComprehensive.weaknesses(r)),
                ratios,
            )
        }
    }
    return PelbevexReport(title = page.title, period = period, kpis = kpis, sections = sections, code = "FIN")
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FinancialManagementScreen(graph: AppGraph, user: AuthUser?, page: String, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the route's page, so navigating with a new page resets the chip selection.
    var current by remember(page) { mutableStateOf(FinancialPage.of(page)) }
    // Held as a MutableState instead of a delegate, so the refresh helpers can write into it
    // directly.
    val snapshot = remember { mutableStateOf<NativeErpSnapshot?>(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    val refreshing = remember { mutableStateOf(false) }
    // The book stays null until it has been built from a snapshot, and the page shows the loading
    // text meanwhile.
    var book by remember { mutableStateOf<FinanceBook?>(null) }
    // The sink carries the report builder for the page on screen to the share button, which does
    // nothing until a builder is set.
    val sink = remember { FinSink() }
    LaunchedEffect(tenant) {
        // The cache is read only when the peek gave nothing; after that, every emitted snapshot
        // replaces the current one.
        if (snapshot.value == null) runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.onSuccess { snapshot.value = it }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot.value = it }
    }
    // The book is rebuilt from scratch for each new snapshot.
    LaunchedEffect(snapshot.value) { book = snapshot.value?.let { FinanceBookLoader(it)() } }
    // With no snapshot, refresh goes straight to financialManagementScreenRefresh; otherwise a
    // non-null copy of the state goes to RefreshAction, and a coroutine waits for refreshing to
    // clear before copying the result back into snapshot.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(current.title) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "رجوع") } },
            actions = {
                IconButton(onClick = {
                    val s = snapshot.value ?: return@IconButton financialManagementScreenRefresh(tenant, scope, refreshing, graph, snapshot)
                    val state = mutableStateOf(s)
                    RefreshAction(tenant, scope, refreshing, graph, state)()
                    scope.launch { snapshotFlowValue(state, refreshing) { snapshot.value = it } }
                }) { Icon(Icons.Default.Refresh, "تحديث") }
                IconButton(onClick = { sink.build?.let { build -> scope.launch { ShareReportAction(context, build())() } } }) { Icon(Icons.Default.Share, "مشاركة") }
            },
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // There are more page chips than fit across, so the row scrolls sideways.
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FinancialPage.entries.forEach { p -> FilterChip(selected = p == current, onClick = { current = p }, label = { Text(p.title) }) }
            }
            // The local copy lets the null check smart-cast the book.
            val b = book
            if (b == null) {
                Text("جارٍ تحميل البيانات المالية…")
                return@Column
            }
            val today = LocalDate.now()
            // Remembered per book only; a new day does not recompute these until the book changes.
            val f = remember(b) { FinancialIndicators.read(b, null, today) }
            val r = remember(b) { FinancialRatios.read(b, null, today) }
            val vertical = current == FinancialPage.Vertical
            // The vertical page compares within the current period with vertical shares turned on;
            // every other page compares against the previous year. The income statement starts at
            // the dashboard's period start.
            val income = remember(b, current) { FinancialStatements.build(b, "income", if (vertical) "current" else "previousYear", vertical, false, "", f.from, today) }
            // The financial position is given no start date, as it is a balance at a point in time
            // rather than movement over a range.
            val position = remember(b, current) { FinancialStatements.build(b, "position", if (vertical) "current" else "previousYear", vertical, false, "", null, today) }
            // Reassigned on every composition, so sharing always reports the page and figures on
            // screen.
            sink.build = { financialReport(current, f, r, income, position) }
            when (current) {
                FinancialPage.Dashboard -> Dashboard(f)
                FinancialPage.Vertical, FinancialPage.Horizontal -> {
                    StatementTable("قائمة الدخل", income)
                    StatementTable("المركز المالي", position)
                }
                // Each ratio is a card whose value is coloured by its grade, with its written
                // reading under it.
                FinancialPage.Ratios -> r.results.forEach { res ->
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Row {
                                Text(res.def.name, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                                Text(FinancialRatios.format(res.def, res.value), color = FinColors.grade(res.grade), fontWeight = FontWeight.Bold)
                            }
                            Text(FinancialRatios.reading(res), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                FinancialPage.Comprehensive -> {
                    // The same score drives the verdict, which colours the heading by its grade.
                    val score = FinancialRatios.score(r).first
                    val (verdict, grade) = FinancialComprehensive.verdict(score)
                    Text(verdict, color = FinColors.grade(grade), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    FinancialComprehensive.summary(f, r, score).forEach { Text("• $it") }
                    Text("نقاط القوة", fontWeight = FontWeight.SemiBold)
                    FinancialComprehensive.strengths(r).forEach { (a, b2) -> Text("$a: $b2", color = FinColors.good) }
                    Text("نقاط الضعف", fontWeight = FontWeight.SemiBold)
                    FinancialComprehensive.weaknesses(r).forEach { (a, b2) -> Text("$a: $b2", color = FinColors.danger) }
                    Text("التوصيات", fontWeight = FontWeight.SemiBold)
                    FinancialComprehensive.recommendations(r).forEach { (a, b2, g) -> Text("$a — $b2", color = FinColors.grade(g)) }
                }
            }
        }
    }
}

/** Waits for the refresh started on [state] to end, then hands on the snapshot it loaded. */
private suspend fun snapshotFlowValue(state: MutableState<NativeErpSnapshot>, refreshing: MutableState<Boolean>, onDone: (NativeErpSnapshot) -> Unit) {
    // Polls every 100 ms; if no refresh is running when called, the current value is handed on at
    // once.
    while (refreshing.value) kotlinx.coroutines.delay(100)
    onDone(state.value)
}

@Composable
private fun Dashboard(f: FiData) {
    // There are four tiles, each holding its current and previous value and its colour.
    val tiles = listOf(
        Triple("الإيرادات", f.current.revenue to f.previous.revenue, FinColors.revenue),
        Triple("المصروفات", f.current.expenses to f.previous.expenses, FinColors.expense),
        Triple("صافي الربح", f.current.net to f.previous.net, FinColors.purple),
        Triple("النقدية", f.cash to f.cashPrevious, FinColors.cash),
    )
    // The tiles are laid out two per row, sharing the width equally.
    tiles.chunked(2).forEach { pair ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pair.forEach { (label, values, color) ->
                Card(Modifier.weight(1f)) {
                    Column(Modifier.padding(10.dp)) {
                        Text(label, style = MaterialTheme.typography.labelMedium)
                        Text(FinFormat.money(values.first), color = color, fontWeight = FontWeight.Bold)
                        Text(FinFormat.change(values.first, values.second), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }
    // −1 means no month is picked, and all bars draw at full strength.
    val picked = remember { mutableIntStateOf(-1) }
    Text("الإيرادات والمصروفات شهريًا", fontWeight = FontWeight.SemiBold)
    // Built per figures object and given picked, which the chart reads to dim the months that are
    // not selected.
    val combo = remember(f) { ComboChartTapHandler(f.months, picked) }
    val revenueColor = FinColors.revenue
    val expenseColor = FinColors.expense
    // pointerInput is keyed on f, so gesture handling restarts when the figures change.
    Canvas(Modifier.fillMaxWidth().height(180.dp).pointerInput(f) { with(combo) { invoke() } }) {
        // 44 dp on the left is kept free of bars.
        val left = 44.dp.toPx()
        // One scale serves both series; the floor of 1 avoids dividing by zero when everything is
        // zero or negative.
        val max = (f.monthRevenue + f.monthExpenses).maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
        // Each month gets an equal slot; the floor of 1 guards an empty month list.
        val bw = (size.width - left) / f.months.size.coerceAtLeast(1)
        f.months.indices.forEach { i ->
            val x = left + i * bw
            // Negative values would draw upwards past the baseline, so heights clamp at zero.
            val hr = (f.monthRevenue[i] / max * size.height).toFloat().coerceAtLeast(0f)
            val he = (f.monthExpenses[i] / max * size.height).toFloat().coerceAtLeast(0f)
            // Once a month is picked, every other month fades to 35%.
            val alpha = if (picked.intValue == -1 || picked.intValue == i) 1f else 0.35f
            // In a 100 px slot, revenue spans 10–48 px and expenses 52–90 px, each bar 38% of the
            // slot.
            drawRect(revenueColor.copy(alpha = alpha), Offset(x + bw * 0.1f, size.height - hr), Size(bw * 0.38f, hr))
            drawRect(expenseColor.copy(alpha = alpha), Offset(x + bw * 0.52f, size.height - he), Size(bw * 0.38f, he))
        }
    }
    // The range check also covers −1 and a pick left over from a longer month list.
    if (picked.intValue in f.months.indices) {
        val i = picked.intValue
        Text("${f.months[i]}: إيرادات ${FinFormat.money(f.monthRevenue[i])} • مصروفات ${FinFormat.money(f.monthExpenses[i])} • صافي ${FinFormat.money(f.monthNet[i])}", style = MaterialTheme.typography.bodySmall)
    }
    Text("رصيد النقدية", fontWeight = FontWeight.SemiBold)
    val cashPick = remember { mutableIntStateOf(-1) }
    val area = remember(f) { AreaChartTapHandler(f.monthCash, cashPick) }
    val cashColor = FinColors.cash
    Canvas(Modifier.fillMaxWidth().height(140.dp).pointerInput(f) { with(area) { invoke() } }) {
        val values = f.monthCash
        // An empty series draws nothing, which also keeps min() and max() from throwing.
        if (values.isEmpty()) return@Canvas
        val left = 44.dp.toPx()
        // Including zero in the lower bound keeps the zero line on or above the bottom edge.
        val lo = values.min().coerceAtMost(0.0)
        // The top is at least one unit above the bottom, so a flat series never divides by zero.
        val hi = values.max().coerceAtLeast(lo + 1.0)
        // A single value sits at the left margin; step only matters with two or more values.
        val step = if (values.size > 1) (size.width - left) / (values.size - 1) else 1f
        // Maps lo to the bottom edge and hi to the top: with lo −200, hi 800 and a height of 100,
        // a value of 300 lands at 50.
        fun y(v: Double) = (size.height - (v - lo) / (hi - lo) * size.height).toFloat()
        // The path starts and ends on the bottom edge, so the filled area closes under the line.
        val path = Path().apply {
            moveTo(left, size.height)
            values.forEachIndexed { i, v -> lineTo(left + i * step, y(v)) }
            lineTo(left + (values.size - 1) * step, size.height)
            close()
        }
        drawPath(path, cashColor.copy(alpha = 0.25f))
        // The dot is drawn only for a valid pick, at the same point the line passes through.
        if (cashPick.intValue in values.indices) drawCircle(cashColor, 6f, Offset(left + cashPick.intValue * step, y(values[cashPick.intValue])))
    }
    // Months and monthCash are read by the same index, so they must line up.
    if (cashPick.intValue in f.months.indices) Text("${f.months[cashPick.intValue]}: ${FinFormat.money(f.monthCash[cashPick.intValue])}", style = MaterialTheme.typography.bodySmall)
    if (f.expenseSlices.isNotEmpty()) {
        Text("توزيع المصروفات", fontWeight = FontWeight.SemiBold)
        // Each slice is shown as a share of the sum of all slices.
        val total = f.expenseSlices.sumOf { it.value }
        f.expenseSlices.forEachIndexed { i, s ->
            Row {
                // Colours cycle when there are more slices than palette entries.
                Text(s.name, Modifier.weight(1f), color = FinColors.slices[i % FinColors.slices.size])
                Text(FinFormat.percent(s.value, total))
            }
        }
    }
}

@Composable
private fun StatementTable(title: String, s: StatementReport) {
    Text(title, fontWeight = FontWeight.Bold)
    s.note?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    // One scroll state is shared by the header and every row, so the columns scroll together.
    val hs = rememberScrollState()
    Row(Modifier.horizontalScroll(hs)) {
        Text("البند", Modifier.width(180.dp), fontWeight = FontWeight.SemiBold)
        s.titles.forEach { Text(it, Modifier.width(110.dp), fontWeight = FontWeight.SemiBold) }
    }
    s.lines.forEach { l ->
        Row(Modifier.horizontalScroll(hs)) {
            // Each indent level shifts the title by 8 dp; every line kind except "account" is
            // bold.
            Text(l.title, Modifier.width(180.dp).padding(start = (l.indent * 8).dp), fontWeight = if (l.kind != "account") FontWeight.SemiBold else null)
            // Negative amounts show in red.
            l.values.forEach { Text(FinFormat.amount(it), Modifier.width(110.dp), color = if (it < 0) Color(0xFFDC2626) else Color.Unspecified) }
        }
    }
}
