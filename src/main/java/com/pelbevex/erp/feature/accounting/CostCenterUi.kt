/*
 * A read-only dropdown for picking a cost center code from CostCenters.active, showing the name of
 * the current code. The parent owns the selection: it passes the code in as value, receives picks
 * through onChange, and null means no center. Only the open flag is local state. With an empty
 * list the menu never opens and a hint to add centers from settings appears.
 */
package com.pelbevex.erp.feature.accounting

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Factory
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Support
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.ReportTone
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.data.CostCenter
import com.pelbevex.erp.data.CostCenters
import com.pelbevex.erp.data.CostOperation
import com.pelbevex.erp.data.CostCenterKinds
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.data.finance.FinPeriod
import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseEmpty
import com.pelbevex.erp.feature.purchases.PurchaseInk
import com.pelbevex.erp.feature.purchases.PurchaseMuted
import com.pelbevex.erp.feature.purchases.PurchasePage
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.purchases.getPurchaseHairline
import com.pelbevex.erp.feature.purchases.getPurchaseInk
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseLine
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePrimary
import com.pelbevex.erp.feature.purchases.purchaseSand
import com.pelbevex.erp.ui.theme.PelbevexTabRow
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CostCenterField(
    value: String,
    onChange: (String?) -> Unit,
    modifier: Modifier = Modifier,
    required: Boolean = false,
) {
    // Remembered so the open flag survives recomposition, but it resets when the field leaves
    // composition.
    var open by remember { mutableStateOf(false) }
    val list = CostCenters.active
    // A blank code shows empty text so the placeholder appears; otherwise the name comes from
    // CostCenters.nameOf.
    val shown = if (value.isBlank()) "" else CostCenters.nameOf(value)

    // The guard keeps open false while the list is empty, so there is no empty popup.
    ExposedDropdownMenuBox(
        expanded = open,
        onExpandedChange = { if (list.isNotEmpty()) open = it },
        modifier = modifier
    ) {
        val fieldShape = RoundedCornerShape(12.dp)
        // The field takes no typing, so onValueChange does nothing and the only way to change the
        // value is the menu.
        OutlinedTextField(
            value = shown,
            onValueChange = {},
            readOnly = true,
            enabled = false,
            singleLine = true,
            shape = fieldShape,
            label = {
                Text(
                    if (required) "مركز التكلفة (مطلوب)" else "مركز التكلفة"
                )
            },
            placeholder = {
                Text(
                    if (list.isEmpty()) "لا مراكز بعد" else "بدون مركز",
                    color = PurchaseMuted
                )
            },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = open) },
            // تلميح يظهر فقط عند عدم وجود أي مركز تكلفة
            supportingText = if (list.isEmpty()) {
                { Text("أضف مراكز التكلفة من الإعدادات", fontSize = 12.sp) }
            } else null,
            isError = false,
            modifier = Modifier.menuAnchor().fillMaxWidth()
        )
        ExposedDropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            // لون أبيض صريح لجسم المنسدلة
            containerColor = Color.White
        ) {
            // Omitted when required, so the menu offers no way to clear a required field.
            if (!required) {
                DropdownMenuItem(text = { Text("بدون مركز", fontSize = 13.sp) }, onClick = {
                    open = false; onChange(null)
                })
            }
            // Picking an item closes the menu, then reports its code, such as onChange(c.code) for
            // the item labelled "name (code)".
            list.forEach { c ->
                DropdownMenuItem(
                    text = { Text("${c.name} (${c.code})", fontSize = 13.sp) },
                    onClick = { open = false; onChange(c.code) }
                )
            }
        }
    }
}

/*
 * Builds the cost-centre dropdown entries and formats amounts for display. Each entry reports its
 * choice through onChange and closes the menu through the shared open flag. money shows values
 * near zero as a dash and negative values in parentheses.
 */
// Items of the cost centre dropdown: an empty choice unless a value is required,
// then one item per cost centre with its name and its non-blank code and kind.
@Composable
private fun dropdownItemsContent(
    required: Boolean,
    onChange: (String) -> Unit,
    list: List<CostCenter>,
    open: MutableState<Boolean>,
) {
    if (!required) {
        DropdownMenuItem(
            text = { Text("— None —") },
            onClick = { onChange(""); open.value = false },
        )
    }
    list.forEach { c ->
        DropdownMenuItem(
            text = {
                Column {
                    Text(c.name, fontWeight = FontWeight.SemiBold)
                    // If both the code and the kind are blank, this line is empty.
                    Text(
                        listOf(c.code, c.kind).filter { it.isNotBlank() }.joinToString(" • "),
                        fontSize = 11.5.sp,
                        color = purchaseMuted,
                    )
                }
            },
            onClick = { onChange(c.name); open.value = false },
        )
    }
}

private fun money(v: Double): String =
    when {
        // Values such as 0.004 or -0.004 show as "—".
        kotlin.math.abs(v) < 0.005 -> "—"
        // For example, -12.5 becomes "(" + FinFormat.money(12.5) + ")".
        v < 0 -> "(${FinFormat.money(-v)})"
        else -> FinFormat.money(v)
    }

/*
 * Builds the cost-center profitability screen. Journals are narrowed to the chosen period and
 * their revenue, direct-cost and expense lines are summed per cost center, with one extra row for
 * lines that carry no registered center. The result list is then filtered by the sheet filters and
 * the search query, and sorted. The same list feeds two places: the skeleton handed to the report
 * sink, and the executive table on the first tab. The other two tabs hand off to the centers and
 * links editors.
 */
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
    val periodState = remember { mutableStateOf(FinPeriod.ThisYear) }
    val kindState = remember { mutableStateOf("الكل") }
    val idleState = remember { mutableStateOf(false) }       // اعتبار المراكز غير المستخدمة
    val period by periodState
    val kind by kindState
    val idle by idleState
    // Counts the filters that differ from their defaults, so the sheet badge reads from 0 to 3.
    // For example, a different period plus the idle toggle gives 2.
    val filterCount = listOf(period != FinPeriod.ThisYear, kind != "الكل", idle).count { it }
    // onClear restores exactly the defaults that filterCount compares against, which brings the
    // badge back to zero.
    AccFilterSheet(filterCount, { periodState.value = FinPeriod.ThisYear; kindState.value = "الكل"; idleState.value = false }) {
        accountingCostCentersFilterSheet(periodState, kindState, idleState)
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
                top = ls.groupBy { "${it.code} ${it.name}" }
                    .map { it.key to it.value.sumOf { l -> if (l.type == 0) l.v else -l.v } }
                    .filter { kotlin.math.abs(it.second) >= 0.005 }
                    .sortedByDescending { kotlin.math.abs(it.second) }.take(5),
                labels = ls.groupBy { it.label }
                    .map { it.key to it.value.sumOf { l -> if (l.type == 0) l.v else -l.v } }
                    .sortedByDescending { kotlin.math.abs(it.second) },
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

    // The lambda is reassigned on every recomposition, so the sink always sees the current
    // filtered list and totals.
    sink.build = { costCentersReport(totRev, totCost, shown, periodState) }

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
                costCentersList(shown, query, onQuery, periodState, unassigned, totRev, totCost, kindOf)
            }
            // ─── إدارة مراكز التكلفة ───
            1 -> CentersEditor(graph, tenant, journals)
            // ─── ربط التحليل ───
            else -> LinksEditor(graph, tenant)
        }
    }
}

/*
 * Builds the cost-center screen from state that the caller owns. A filter sheet reads and writes
 * three state holders: period, center kind and an idle toggle. A report model sums revenue and
 * costs into KPIs, one row per center and a closing total row. A lazy list body shows search, the
 * period line, a summary card, an empty placeholder and one item per center. Centers and totals
 * arrive already computed, and nothing here filters centers.
 */
/**
 * These accessors only forward to intValue or value, so a write through them still recomposes
 * every reader of that state.
 */
private fun MutableIntState.readViewIndex(): Int {
    return intValue
}

private fun MutableIntState.selectViewIndex(i: Int) {
    intValue = i
}

private fun MutableState<FinPeriod>.readPeriod(): FinPeriod {
    return value
}

private fun MutableState<FinPeriod>.writePeriod(v: FinPeriod) {
    value = v
}

@JvmName("readKindOfState")
private fun MutableState<String>.readKind(): String {
    return value
}

@JvmName("writeKindOfState")
private fun MutableState<String>.writeKind(v: String) {
    value = v
}

private fun MutableState<Boolean>.readIdle(): Boolean {
    return value
}

private fun MutableState<Boolean>.writeIdle(v: Boolean) {
    value = v
}

@Composable
private fun ColumnScope.accountingCostCentersFilterSheet(
    period: MutableState<FinPeriod>,
    kind: MutableState<String>,
    idle: MutableState<Boolean>,
) {
    FilterPeriod(period.readPeriod()) { period.writePeriod(it) }
    FilterPart("نوع المركز") {
        // One extra entry is prepended to CostCenterKinds, so the chips offer at least one option
        // even if that list is empty.
        FilterChoices(listOf("الكل") + CostCenterKinds, kind.readKind()) { kind.writeKind(it) }
    }
    FilterSwitch("إظهار المراكز بلا حركة", idle.readIdle()) { idle.writeIdle(it) }
}

/**
 * The result KPI is Bad only when revenue minus costs is negative, so revenue 1000 and costs 1200
 * give -200, Bad, while an exact zero shows Good.
 */
private fun costCentersReport(revenue: Double, costs: Double, shown: List<CenterResult>, period: MutableState<FinPeriod>): PelbevexReport =
    PelbevexReport(
        title = "تقرير مراكز التكلفة",
        subtitle = "ربح وخسارة كل مركز من القيود المرحّلة",
        period = period.readPeriod().text(),
        kpis = listOf(
            ReportKpi("الإيرادات", FinFormat.money(revenue)),
            ReportKpi("التكاليف والمصروفات", FinFormat.money(costs)),
            ReportKpi("النتيجة", FinFormat.money(revenue - costs), if (revenue - costs < 0) ReportTone.Bad else ReportTone.Good),
        ),
        sections = listOf(ReportSection.Table(
            title = "المراكز",
            columns = listOf(
                ReportColumn("المركز", 2.2f), ReportColumn("الإيرادات", 1f, ReportAlign.Number),
                ReportColumn("تكلفة المبيعات", 1f, ReportAlign.Number), ReportColumn("المصروفات", 1f, ReportAlign.Number),
                ReportColumn("المساهمة", 1f, ReportAlign.Number), ReportColumn("الهامش", 0.7f, ReportAlign.Number),
            ),
            rows = shown.map {
                // Each center becomes one row, and centers whose assigned flag is false render
                // Muted.
                ReportRow(
                    listOf(
                        it.name, money(it.revenue), money(it.cogs), money(it.opex),
                        money(it.result), FinFormat.percent(it.result, it.revenue)
                    ),
                    if (it.assigned) RowStyle.Normal else RowStyle.Muted
                )
            } + ReportRow(
                listOf(
                    "الإجمالي", money(revenue), money(shown.sumOf { it.cogs }),
                    money(shown.sumOf { it.opex }), money(revenue - costs), FinFormat.percent(revenue - costs, revenue)
                ),
                RowStyle.Total
            ),
        )),
        code = "CC",
    )

// Click handler of a view tab: selects the tab at index i.
private fun selectView(i: Int, view: MutableIntState) {
    view.selectViewIndex(i)
}

private fun LazyListScope.costCentersList(
    shown: List<CenterResult>,
    query: String,
    onQuery: (String) -> Unit,
    period: MutableState<FinPeriod>,
    unassigned: CenterResult?,
    revenue: Double,
    costs: Double,
    kinds: Map<String, String>,
) {
    // The fixed string keys keep each header item's state across recompositions.
    item(key = "search") {
        PurchaseSearchBox(query, onQuery, "ابحث باسم المركز")
    }
    item(key = "period") {
        PeriodLine(period.readPeriod().text(), "الإيرادات والمصروفات فقط")
    }
    item(key = "sum") {
        PurchaseCard {
            summaryFiguresRow(unassigned, revenue, costs)
        }
    }
    // The placeholder is added on top of the search, period and summary items, which always
    // appear.
    if (shown.isEmpty()) {
        item(key = "empty") {
            emptyCostCenters()
        }
    }
    // The prefix keeps center keys apart from the fixed keys, but two centers with the same name
    // would give duplicate keys, which LazyColumn rejects.
    items(shown, key = { "c-" + it.name }) {
        costCenterItem(it, kinds)
    }
}

/*
 * Shows the cost-centre summary: three equal-width tiles for revenue, costs and their difference,
 * then a warning line when some activity has no cost centre. summaryFiguresRow works out the
 * figures from the caller's totals and passes formatted strings to CcFigure, which only draws
 * them.
 */
/**
 * Draws one labelled tile on a rounded sand surface; both texts stay on one line, and the value is
 * forced left-to-right so numbers keep their order inside Arabic text.
 */
@Composable private fun CcFigure(label: String, value: String, modifier: Modifier, tint: Color) {
    Surface(modifier, RoundedCornerShape(12.dp), purchaseSand) {
        Column(Modifier.padding(horizontal = 10.dp, vertical = 9.dp)) {
            Text(label, fontSize = 11.5.sp, color = purchaseMuted, maxLines = 1)
            Text(value, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, color = tint,
                maxLines = 1, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
        }
    }
}

// Period totals (revenue / costs / result), plus the share of activity
// that is not assigned to any cost centre.
@Composable private fun summaryFiguresRow(
    unassigned: CenterResult?, revenue: Double, costs: Double
) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            CcFigure("الإيرادات", money(revenue), Modifier.weight(1f), InColor)
            CcFigure("التكاليف", money(costs), Modifier.weight(1f), OutColor)
            // The result is revenue minus costs: a negative result uses OutColor, and zero or
            // positive uses InColor.
            CcFigure("النتيجة", money(revenue - costs), Modifier.weight(1f),
                if (revenue - costs < 0) OutColor else InColor)
        }
        // The line shows only when the unassigned magnitude reaches 0.005; cogs and opex are added
        // before abs, so opposite signs can cancel.
        if (unassigned != null &&
            (abs(unassigned.revenue) + abs(unassigned.cogs + unassigned.opex)) >= 0.005
        ) {
            // For example, unassigned revenue 100, cogs 30 and opex 20 against revenue 1000 and
            // costs 500 gives 150/1500 = 0.1, shown as 10%. The 0.01 floor avoids dividing by
            // zero.
            val ratio = (abs(unassigned.revenue) + abs(unassigned.cogs + unassigned.opex)) /
                (abs(revenue) + abs(costs)).coerceAtLeast(0.01)
            // Locale.US keeps Western digits whatever the device locale, and %.0f rounds to a
            // whole percent.
            Text(
                "غير موزّع على مراكز: ${"%.0f".format(
                    java.util.Locale.US, ratio * 100
                )}% من الحركة — اربط العمليات بمراكزها من «الربط».",
                fontSize = 12.5.sp, color = OutColor
            )
        }
}

/*
 * The label/value line of the cost-center cards, and the card item and placeholder of the list.
 */
/**
 * One label/value line. The title takes the remaining width through weight(1f), and the value sits
 * in a fixed 110dp column aligned right, so the figures of every row line up. The strong flag
 * raises the size from 12.5sp to 13.5sp and makes the text bolder. The tint colours only the
 * value.
 */
@Composable private fun CcRow(title: String, value: Double, strong: Boolean = false, tint: Color = purchaseInk) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = purchaseInk, fontSize = if (strong) 13.5.sp else 12.5.sp, fontWeight = if (strong) FontWeight.SemiBold else FontWeight.Normal)
        // The text direction is forced to left-to-right so that the money(...) text keeps its
        // character order under a right-to-left locale, while TextAlign.Right still pins it to the
        // end of the row.
        Text(money(value), modifier = Modifier.width(110.dp), color = tint, fontSize = if (strong) 13.5.sp else 12.5.sp, fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Right, style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr))
    }
}

/** The placeholder when no center is left after the period and filters. */
@Composable
private fun emptyCostCenters() = PurchaseEmpty("لا توجد مراكز تكلفة بحركة في هذه الفترة.")

/** One center's card; a tap opens its top accounts and operations. */
@Composable
private fun costCenterItem(r: CenterResult, kinds: Map<String, String>) {
    val open = remember(r.name) { mutableStateOf(false) }
    PurchaseCard(onClick = { open.value = !open.value }) { centerCardContent(r, kinds[r.name].orEmpty(), open, this) }
}

/*
 * Renders one cost center's profit-and-loss card inside the caller's column. A header row shows
 * the center's name, a summary line, its signed result and a chevron. Below it, a fixed five-line
 * breakdown is drawn through CcRow. When the shared open flag is true, the card also lists the
 * center's top accounts and its per-operation totals. The flag is only read here, and the chevron
 * mirrors it.
 */
// ---- لوحة مراكز التكلفة (البطاقة) ----

@Composable
internal fun centerCardContent(
    center: CenterResult,
    kind: String,
    openState: MutableState<Boolean>,
    purchaseCard: ColumnScope
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives this column all the spare width, so the result and chevron keep only
        // their natural size beside it.
        Column(Modifier.weight(1f)) {
            Text(
                center.name,
                color = if (center.assigned) getPurchaseInk() else OutColor,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
            // Blank parts are dropped before joining with bullets. The margin shows only when
            // revenue exceeds 0.005, which avoids a percentage over near-zero revenue; with an
            // empty kind and zero revenue the line is just the entry count.
            val summary = listOf(
                kind,
                "${center.entries} قيد",
                if (center.revenue > 0.005) "الهامش " + FinFormat.percent(
                    center.result,
                    center.revenue
                ) else ""
            )
                .filter { it.isNotBlank() }.joinToString(" • ")
            Text(
                summary,
                color = getPurchaseMuted(),
                fontSize = 12.sp
            )
        }
        // Forcing left-to-right keeps the minus sign and digits in order inside the right-to-left
        // layout.
        Text(
            money(center.result),
            color = if (center.result < 0) OutColor else InColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.ExtraBold,
            style = LocalTextStyle.current.copy(textDirection = TextDirection.Ltr)
        )
        val chev = if (openState.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore
        Icon(chev, contentDescription = null, tint = getPurchaseMuted())
    }
    HorizontalDivider(color = getPurchaseHairline())
    CcRow("الإيرادات", center.revenue, false, InColor)
    // Cost of sales and operating expenses are negated so they read as deductions; the boolean is
    // true only for the gross and final subtotal rows.
    CcRow("تكلفة المبيعات", -center.cogs, false, OutColor)
    CcRow("مجمل الربح", center.gross, true)
    CcRow("المصروفات التشغيلية", -center.opex, false, OutColor)
    CcRow(
        if (center.assigned) "مساهمة المركز" else "النتيجة", center.result,
        true, if (center.result < 0) OutColor else InColor
    )

    // Each detail section and its heading are skipped when its list is empty.
    if (openState.value) {
        if (center.top.isNotEmpty()) {
            Text(
                "أهم الحسابات",
                color = getPurchaseMuted(),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            // Each element is destructured as a name and amount pair.
            center.top.forEach { (name, amt) -> CcRow(name, amt) }
        }
        if (center.labels.isNotEmpty()) {
            Text(
                "حسب العملية التي رحّلتها",
                color = getPurchaseMuted(),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp)
            )
            center.labels.forEach { (name, amt) -> CcRow(name, amt) }
        }
    }
}

/*
 * Renders an editor for cost centers. It lists the saved centers from CostCenters, followed by
 * codes that appear in journal lines but are not saved yet, ranked by how often they occur.
 * Tapping a saved center stores it in editing state, which opens a bottom sheet holding local
 * drafts of its name, kind, parent and active flag. Saving checks the name locally, then calls
 * CostCenters.upsert in a coroutine. A null result keeps the sheet open with an error, while
 * success clears the error and closes the sheet.
 */
/** محرر الرموز (إدارة مالية): عرض + تصنيف + تعديل بالنقر + إضافة + اقتراحات من القيود. */
@Composable
private fun CentersEditor(
    graph: AppGraph,
    tenant: String,
    journals: List<com.pelbevex.erp.data.model.JournalEntry>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val centers = CostCenters.centers

    // اقتراحات الإضافة = رموز وردت في القيود وليست ضمن المحفوظة، الأكثر وروداً أولاً
    val suggested = remember(journals, centers) {
        // Codes are trimmed before counting, so " X" and "X" count as one code. Blanks, the
        // general label and already saved codes are dropped. Example: journal codes A, A, B with B
        // saved give [A]. Ties keep their first-seen order because sortedByDescending is stable,
        // and at most 8 codes are kept.
        journals.flatMap { j -> j.lines.map { it.costCenter.trim() } }
            .filter { it.isNotBlank() && it != "عام" && !CostCenters.isCenter(it) }
            .groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }
            .take(8)
            .map { it.key }
    }

    val problemState = remember { mutableStateOf<String?>(null) }
    val editingState = remember { mutableStateOf<CostCenter?>(null) }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CentersLazyContent(suggested, problemState, editingState)
    }
    // The sheet edits drafts of the picked center; a code not saved yet makes it a new center.
    editingState.value?.let { c ->
        val isNew = CostCenters.centers.none { it.code == c.code }
        val nameState = remember(c) { mutableStateOf(c.name) }
        val activeState = remember(c) { mutableStateOf(c.active) }
        val kindState = remember(c) { mutableStateOf(c.kind) }
        val parentState = remember(c) { mutableStateOf(c.parent) }
        val clash = CostCenters.centers.any { it.code != c.code && it.name == nameState.value.trim() }
        ModalBottomSheet(
            onDismissRequest = { editingState.value = null },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            shape = RoundedCornerShape(topStart = 26.dp, topEnd = 26.dp),
        ) {
            EditorSheet(c, isNew, graph, tenant, clash, nameState, activeState, kindState, parentState, scope, context, problemState, editingState)
        }
    }
}

/*
 * Renders a bottom-sheet form for creating or editing one cost center: its name, kind, parent and
 * active flag. Field edits are written into MutableStates owned by the caller, while start
 * supplies the code, which the form never edits. On save, the edited copy is merged into the full
 * CostCenters.centers list, and that list goes to save along with the scope, context, graph,
 * tenant and problem state. Then editing is cleared. The caller computes clash, which both marks
 * the name field as an error and disables saving.
 */
// Content of the cost-center editor's bottom sheet; the edited values live in the caller's states.
@Composable
private fun EditorSheet(
    start: CostCenter,
    isNew: Boolean,
    graph: AppGraph,
    tenant: String,
    clash: Boolean,
    nameState: MutableState<String>,
    activeState: MutableState<Boolean>,
    kindState: MutableState<String>,
    parentState: MutableState<String>,
    scope: CoroutineScope,
    context: Context,
    problem: MutableState<String?>,
    editing: MutableState<CostCenter?>,
) {
    // Delegating to the caller's states means every edit is written straight back to the caller,
    // which reads them outside this composable.
    var name by nameState
    var kind by kindState
    var parent by parentState
    var active by activeState

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp)
            .padding(bottom = 20.dp)
            .imePadding(),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The code shown in the title comes from start in both cases.
        Text(
            text = if (isNew) "مركز جديد ${start.code}" else "المركز ${start.code}",
            color = purchaseInk,
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
        )

        // Input is cut to 60 characters. When both notes could apply, the clash message takes
        // priority over the note for existing centers.
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("اسم المركز") },
            supportingText = if (clash) {
                { Text("يوجد مركز بهذا الاسم") }
            } else if (!isNew) {
                { Text("لا يمكن تغيير رمز المركز") }
            } else null,
            isError = clash,
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
        )

        FilterPart("النوع") {
            FilterChoices(CostCenterKinds, kind) { kind = it }
        }

        FilterPart("تابع لمركز") {
            var parentChoice = "لا شيء"
            // The center being edited and inactive centers are left out, so a center cannot pick
            // itself as its parent. The first option stands for having no parent.
            var options = listOf("لا شيء") + CostCenters.centers
                .filter { it.code != start.code && it.active }
                .map { it.name }
            // A stored parent code is turned back into a display name so the matching chip shows
            // as selected.
            if (parent.isNotBlank())
                parentChoice = CostCenters.nameOf(parent)
            FilterChoices(options, parentChoice) {
                // The chosen name is mapped back to the code of the first center with that name. A
                // blank code means no parent.
                parent = if (it == "لا شيء") ""
                else CostCenters.centers.first { c -> c.name == it }.code
            }
        }

        // The active switch is only offered for existing centers
        if (!isNew) {
            FilterSwitch("نشط (يظهر في السندات والقيود)", active) { active = it }
        }

        // The name is trimmed only here. For example, "  Sales " is saved as "Sales". A new center
        // is appended to the list, while an existing one replaces the entry whose code matches.
        Button(
            onClick = {
                val updated = start.copy(
                    name = name.trim(), kind = kind, parent = parent, active = active,
                )
                val next = if (isNew) CostCenters.centers + updated
                else CostCenters.centers.map { if (it.code == updated.code) updated else it }
                saveCenters(scope, context, graph, tenant, problem, next)
                editing.value = null
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = name.isNotBlank() && !clash,
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("حفظ")
        }
    }
}

/*
 * Builds the cost-center editor as rows of a lazy list and saves centers in the background. The
 * rows read the shared CostCenters state (centers, canEdit) each time the content runs. Save
 * failures come back through the problem state, which the list shows as its first row. A
 * suggestion chip or the add button puts a new CostCenter with the next code into the editing
 * state. Small accessors read and write the edit dialog's field states.
 */
/**
 * Saves the centers with the current rules; clears [problem] on success or
 * stores the failure message in it.
 */
private fun saveCenters(
    scope: CoroutineScope,
    ctx: Context,
    graph: AppGraph,
    tenant: String,
    problem: MutableState<String?>,
    list: List<CostCenter>,
) {
    // The save runs in a coroutine on the given scope, so this returns at once and problem changes
    // only when the result arrives.
    scope.launch {
        CostCenters.save(ctx, graph, tenant, list, CostCenters.rules).fold(
            onSuccess = { problem.value = null },
            onFailure = { problem.value = it.message ?: "تعذر الحفظ." },
        )
    }
}

/**
 * The editor's list: the save problem, the header, suggested names, the
 * centers sorted active first, and the add button.
 */
private fun LazyListScope.CentersLazyContent(
    suggested: List<String>,
    problem: MutableState<String?>,
    editing: MutableState<CostCenter?>,
) {
    // The problem is read once here, outside any item, so the message row appears or disappears
    // when the next save result is stored.
    val s = problem.value
    if (s != null) {
        // Fixed keys stay distinct from center rows, which are keyed with an "m-" prefix so no
        // code can collide with them.
        item(key = "p") {
            Text(s, color = OutColor, fontSize = 12.5.sp)
        }
    }
    item(key = "head") { CenterHeader() }

    // Suggested names with no center yet; one tap starts a new center with
    // that name.
    if (CostCenters.canEdit && suggested.isNotEmpty()) {
        item(key = "suggest") {
            PurchaseCard {
                Text(
                    "من القيود: أسماء لم تُضف مراكز بعد", color = PurchaseInk, fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    suggested.forEach { name ->
                        val onClick = remember(name) {
                            {
                                setEditing(editing, CostCenter(CostCenters.nextCode(), name, "قسم بيع"))
                            }
                        }
                        AssistChip(onClick = onClick, label = { Text("+ $name") })
                    }
                }
            }
        }
    }

    // The empty message is added alongside the header and suggestions, and the add button still
    // follows it when editing is allowed.
    if (CostCenters.centers.isEmpty()) {
        item(key = "empty") {
            CenterEmptyText()
        }
    }

    // Active centers sort first because false orders before true, then by code within each group,
    // so an inactive center never precedes an active one even with a lower code.
    val list = CostCenters.centers.sortedWith(compareBy({ !it.active }, { it.code }))
    items(
        list,
        key = { "m-${it.code}" },
    ) { center ->
        CenterItem(center, editing)
    }

    if (CostCenters.canEdit) {
        item(key = "add") {
            // Unlike the suggestion chips, this starts the new center with an empty name and a
            // different default kind.
            val onClick = remember {
                { setEditing(editing, CostCenter(CostCenters.nextCode(), "", "إدارة")) }
            }
            OutlinedButton(
                onClick = onClick,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                CenterAddLabel()
            }
        }
    }
}

// Accessors for the edit dialog's field state.
private fun readName(name: MutableState<String>): String = name.value

private fun writeName(name: MutableState<String>, s: String) {
    // Assigning the value notifies every composable that read this state, so the dialog field
    // redraws.
    name.value = s
}

private fun readKind(kind: MutableState<String>): String = kind.value

private fun writeKind(kind: MutableState<String>, s: String) {
    kind.value = s
}

private fun readParent(parent: MutableState<String>): String = parent.value

private fun writeParent(parent: MutableState<String>, s: String) {
    parent.value = s
}

private fun readActive(active: MutableState<Boolean>): Boolean = active.value

/**
 * The active flag is a Boolean state, unlike the three text fields above.
 */
private fun writeActive(active: MutableState<Boolean>, v: Boolean) {
    active.value = v
}

/*
 * Lets a user link each cost operation to an active cost center and save those links. LinksEditor
 * copies the stored rules into local state, edits that copy through one dropdown and one remove
 * button per operation, and compares the copy with the stored rules to decide whether saving is
 * allowed. Saving sends the centers with the edited links through CostCenters.save in a coroutine and then shows either the returned
 * error text or a saved label.
 */
/**
 * Takes graph and tenant only to pass them to CostCenters.save; everything displayed comes from
 * CostCenters.
 */
@Composable
private fun LinksEditor(graph: AppGraph, tenant: String) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // operation -> costCenterId being edited; reset whenever the stored rules change
    var links by remember(CostCenters.rules) {
        mutableStateOf(CostCenters.rules)
    }
    // Holds the last error of a save; while it is null, no error item is added
    // to the list.
    var problem by remember { mutableStateOf<String?>(null) }
    // Set only after a successful save; the button label reads it together with dirty.
    var saved by remember { mutableStateOf(false) }
    // Compares the maps by content, so undoing an edit turns saving off again. For example, with
    // rules {A→c1}, picking c2 for A and then c1 again makes links equal rules, so dirty is false
    // and the button is disabled.
    val dirty = links != CostCenters.rules

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 12.dp, top = 6.dp, end = 12.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(key = "head") {
            Text(
                "اختر مركز تكلفة لكل عملية لإظهار التحليل بالمركز في تقارير الأرباح والخسائر. يمكن ترك عملية بلا مركز.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.5.sp,
            )
        }
        // The operations are still listed below when there are no active centers, but their
        // dropdowns are disabled by the enabled check.
        if (CostCenters.active.isEmpty()) {
            item(key = "none") {
                Text(
                    "أضف مراكز أولاً من تبويب «المراكز».",
                    color = OutColor,
                    fontSize = 12.5.sp,
                )
            }
        }
        // Keying rows by the enum name ties each row to its operation across recompositions.
        items(CostOperation.entries, key = { it.name }) { op ->
            val centers = CostCenters.active
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerLow)
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    op.title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Bold,
                )
                // Selecting adds or replaces the entry for op, because adding a pair to a map
                // overwrites an existing key.
                ArabicDropdownField(
                    options = centers,
                    selected = centers.firstOrNull { it.code == links[op] },
                    label = { it.name },
                    onSelect = { links = links + (op to it.code) },
                    placeholder = "بدون مركز",
                    enabled = CostCenters.canEdit && centers.isNotEmpty(),
                )
                // Only linked operations get a remove button, and pressing it deletes the key from
                // the local copy.
                if (links[op] != null) {
                    TextButton(
                        onClick = { saved = false; links = links - op },
                        enabled = CostCenters.canEdit,
                    ) { Text("إزالة الربط") }
                }
            }
        }
        problem?.let {
            item(key = "p") {
                Text(
                    it,
                    color = OutColor,
                    fontSize = 12.5.sp,
                )
            }
        }
        // Only editors get a save button; other users still see the rows, with their fields
        // disabled.
        if (CostCenters.canEdit) {
            item(key = "save") {
                Button(
                    onClick = {
                        scope.launch {
                            // Sends the whole edited map. A non-null return is treated as an error
                            // message and shown, while null counts as success and clears any
                            // earlier error.
                            val err = CostCenters.save(context, graph, tenant, CostCenters.centers, links)
                                .exceptionOrNull()?.let { it.message ?: "تعذر الحفظ." }
                            if (err != null) problem = err else {
                                saved = true
                                problem = null
                            }
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp),
                    enabled = dirty,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // Shows the saved text only while saved is set and no edit has made links
                    // differ from the stored rules.
                    Text(
                        if (saved && !dirty) "تم الحفظ" else "حفظ الربط",
                        fontSize = 16.sp,
                    )
                }
            }
        }
    }
}

/** Puts [center] in the editor sheet. */
private fun setEditing(editing: MutableState<CostCenter?>, center: CostCenter) {
    editing.value = center
}

@Composable
private fun CenterHeader() {
    Text(
        "مراكز التكلفة المسجلة. اضغط على مركز لتعديله.",
        color = purchaseMuted, fontSize = 12.5.sp,
    )
}

@Composable
private fun CenterEmptyText() = PurchaseEmpty("لا توجد مراكز تكلفة بعد.")

@Composable
private fun CenterAddLabel() = Text("إضافة مركز")

/** One saved center: name, code, kind and parent; a tap opens it in the editor when editing is allowed. */
@Composable
private fun CenterItem(center: CostCenter, editing: MutableState<CostCenter?>) {
    PurchaseCard(onClick = if (CostCenters.canEdit) ({ setEditing(editing, center) }) else null) {
        Text(center.name, color = if (center.active) purchaseInk else purchaseMuted, fontWeight = FontWeight.SemiBold)
        Text(
            listOf(center.code, center.kind, center.parent.takeIf { it.isNotBlank() }?.let { "تابع لـ " + CostCenters.nameOf(it) }.orEmpty(),
                if (center.active) "" else "غير نشط").filter { it.isNotBlank() }.joinToString(" • "),
            color = purchaseMuted, fontSize = 12.sp,
        )
    }
}

/** A read-only field that opens a menu of [options]; [selected] null shows the placeholder. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun <T> ArabicDropdownField(
    options: List<T>,
    selected: T?,
    label: (T) -> String,
    onSelect: (T) -> Unit,
    placeholder: String,
    enabled: Boolean,
) {
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { if (enabled) open = it }) {
        OutlinedTextField(
            value = selected?.let(label).orEmpty(),
            onValueChange = {},
            readOnly = true,
            enabled = enabled,
            placeholder = { Text(placeholder) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            modifier = Modifier.fillMaxWidth().menuAnchor(),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { o -> DropdownMenuItem(text = { Text(label(o)) }, onClick = { onSelect(o); open = false }) }
        }
    }
}
