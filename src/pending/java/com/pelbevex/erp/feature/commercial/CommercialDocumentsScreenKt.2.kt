/*
 * Builds the shared parts of a commercial document list: a status filter, a printable report, and
 * the lazy-list content. The caller owns the search, period and status states and passes in shown,
 * an already-filtered list of (item, DocFields) pairs. The filter writes status, and the report
 * and content read it. Every count and total is worked out from shown, so the screen and the
 * report match what is visible.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.feature.accounting.FilterChoices
import com.pelbevex.erp.feature.accounting.PeriodLine
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox
import com.pelbevex.erp.feature.sales.ChartCard
import com.pelbevex.erp.feature.sales.FigureTile
import com.pelbevex.erp.feature.sales.col

/**
 * Writes the chosen option straight into the shared status state, which the report and the content
 * then read.
 */
@Composable
private fun ColumnScope.documentListFilters(
    statuses: List<String>, status: MutableState<String>,
) {
    FilterChoices(options = statuses, selected = status.value, onSelect = { status.value = it })
}

/** تقرير القائمة التفصيلية — يطبع ما هو معروض فعلاً. */
private fun documentListReport(
    shown: List<Pair<String, DocFields>>, title: String,
    period: MutableState<SalesPeriod>, status: MutableState<String>,
): PelbevexReport {
    // The scope lists only an active status filter; "الكل" adds nothing, which leaves the scope
    // empty.
    val scope = buildList {
        status.value.takeIf { it != "الكل" }?.let { add("الحالة: $it") }
    }
    val cols = listOf(
        col("الرقم", 1.2f), col("الطرف", 1.8f), col("التاريخ", 1.0f), col("الحالة", 1.0f),
        col("الإجمالي", 1.1f, true),
    )
    // Dates are cut to their first 10 characters, and a blank status prints as "مسودة"; one Total
    // row is added, so documents of 100 and 50 give three rows ending in 150.
    val rows = shown.map { (_, d) ->
        ReportRow(listOf(d.no, d.party, d.date.take(10), d.status.ifBlank { "مسودة" },
            money(d.total)))
    } + ReportRow(listOf("الإجمالي", "", "", "", money(shown.sumOf { it.second.total })),
        style = RowStyle.Total)
    return PelbevexReport(
        title = title, period = period.value.title, scope = scope,
        kpis = listOf(ReportKpi("العدد", shown.size.toString()),
            ReportKpi("الإجمالي", money(shown.sumOf { it.second.total }))),
        sections = listOf(ReportSection.Table(title, cols, rows)),
        fileBase = "DOC",
    )
}

/** تمرير مسطّح: الحقل + الفترة + لوحة الأرقام + الرسم ثم مكوّن السطر نفسه. */
private fun <T> LazyListScope.documentListContent(
    all: List<*>, shown: List<Pair<T, DocFields>>,
    search: MutableState<String>, period: MutableState<SalesPeriod>,
    status: MutableState<String>,
    key: (T) -> Any,
    row: @Composable (T) -> Unit,
) {
    // The header items depend on the unfiltered list, so a search that matches nothing still keeps
    // its box.
    if (all.isNotEmpty()) {
        item {
            PurchaseSearchBox(documentListQuery(search), { setDocumentListQuery(search, it) }, "ابحث بالرقم أو الاسم")
        }
        item { PeriodLine(period.value.title, status.value.takeIf { it != "الكل" }.orEmpty()) }
        item {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top) {
                FigureTile("العدد", shown.size.toString(), Modifier.weight(1f))
                FigureTile("الإجمالي", money(shown.sumOf { it.second.total }) + " ر.س", Modifier.weight(2f))
            }
        }
        // Blank statuses are merged into "مسودة", each group is summed, and the groups are sorted
        // largest first; for example, 300 and 120 give two entries.
        val byStatus = shown.groupBy { it.second.status.ifBlank { "مسودة" } }
            .map { (k, v) -> k to v.sumOf { it.second.total } }.sortedByDescending { it.second }
        // A single status would draw a one-bar chart, so the card appears only when there are two
        // or more.
        if (byStatus.size > 1) item {
            ChartCard("حسب الحالة", "") { documentListStatusChart(byStatus, shown) }
        }
    }
    when {
        // An empty source shows the plain hint, while a filter that matches nothing shows the
        // no-results text.
        all.isEmpty() -> item { EmptyHint() }
        shown.isEmpty() -> item { EmptyHint("لا توجد نتائج.") }
    }
    // The caller's key function must return a distinct value for each item.
    items(shown.map { it.first }, key = key) { row(it) }
}
