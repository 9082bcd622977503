/*
 * Builds the cost-center screen from state that the caller owns. A filter sheet reads and writes
 * three state holders: period, center kind and an idle toggle. A report model sums revenue and
 * costs into KPIs, one row per center and a closing total row. A lazy list body shows search, the
 * period line, a summary card, an empty placeholder and one item per center. Centers and totals
 * arrive already computed, and nothing here filters centers.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.ReportTone
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.data.costCenterKinds
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.data.finance.FinPeriod
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchaseSearchBox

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

private fun MutableState<String>.readKind(): String {
    return value
}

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
        // One extra entry is prepended to costCenterKinds, so the chips offer at least one option
        // even if that list is empty.
        FilterChoices(listOf("الكل") + costCenterKinds, kind.readKind()) { kind.writeKind(it) }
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
    unassigned: CenterResult,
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
            unassignedCostCenterCard(unassigned, revenue, costs)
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
