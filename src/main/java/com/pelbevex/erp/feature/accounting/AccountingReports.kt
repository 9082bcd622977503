/*
 * Small helpers shared by the accounting reports for amount text, numeric report columns and date
 * cells.
 */
package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.core.report.ReportKpi
import com.pelbevex.erp.core.report.ReportRow
import com.pelbevex.erp.core.report.ReportSection
import com.pelbevex.erp.core.report.ReportTone
import com.pelbevex.erp.core.report.RowStyle
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.data.finance.FinanceBook
import com.pelbevex.erp.data.model.CashFlowLine
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.ClosingPreview
import com.pelbevex.erp.data.model.CommonSizeLine
import com.pelbevex.erp.data.model.FinancialRatio
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.LedgerLine
import com.pelbevex.erp.data.model.PeriodComparisonLine
import com.pelbevex.erp.data.model.TrialBalanceLine
import com.pelbevex.erp.data.model.VatSummary
import com.pelbevex.erp.data.model.VoucherView
import kotlin.math.abs

internal fun a(v: Double): String = FinFormat.amount(v)
internal fun n(title: String, w: Float = 1f) = ReportColumn(title, w, ReportAlign.Number)
/**
 * When parseDate returns null, the first ten characters of the raw string are shown instead.
 */
internal fun day(raw: String): String = FinanceBook.parseDate(raw)?.let(FinFormat::date) ?: raw.take(10)

/*
 * Turns accounting view models (chart of accounts, vouchers, ledger lines, trial balance, cash
 * flow, VAT summary, analysis figures, closing preview) into PelbevexReport values. Each public
 * function sums its input once for the KPI cards, builds one or more ReportSection.Table sections,
 * and usually appends a Total-styled row. The functions share no state and may be called in any
 * order. Cells and KPI values are plain strings, with money going through FinFormat or the
 * object's own helpers. Each report carries a fixed reference code.
 */
/**
 * محوّلات من نماذج العرض المحاسبية إلى [PelbevexReport]. مجرد تشكيل للبيانات.
 */
internal object AccountingReports {

    /**
     * Builds the chart-of-accounts report with rows sorted by code as strings. Each row's indent
     * is level minus one, clamped to 0..4, so level 1 gives 0, level 3 gives 2 and level 9 gives
     * 4. A level of 0 would give -1 and is clamped to 0.
     */
    fun chart(rows: List<ChartAccount>, query: String): PelbevexReport {
        val sub = buildList {
            // The search text is added as a filter line only when it has non-whitespace
            // characters, so a blank query leaves the filter list empty.
            if (query.isNotBlank()) add("بحث: $query")
        }
        // Posting and non-posting counts always add up to the account count. The inactive count is
        // taken separately, so an inactive account is also counted in one of the first two.
        val kpis = listOf(
            ReportKpi("عدد الحسابات", rows.size.toString()),
            ReportKpi("حسابات ترحيل", rows.count { it.isPosting }.toString()),
            ReportKpi("حسابات رئيسية", rows.count { !it.isPosting }.toString()),
            ReportKpi("موقوفة", rows.count { !it.isActive }.toString()),
        )
        val sections = listOf(
            ReportSection.Table(
                title = "الحسابات",
                columns = listOf(
                    ReportColumn("الرمز", 0.9f),
                    ReportColumn("اسم الحساب", 2.6f),
                    ReportColumn("النوع", 1.2f),
                    ReportColumn("الطبيعة", 0.8f),
                    ReportColumn("الأب", 0.8f),
                    ReportColumn("ترحيل", 0.6f, align = ReportAlign.Center),
                    n("الرصيد", 1.1f),
                ),
                rows = rows.sortedBy { it.code }.map { a ->
                    ReportRow(
                        cells = listOf(
                            a.code,
                            a.arabicName.ifBlank { a.englishName },
                            a.type,
                            a.nature,
                            a.parentCode.orEmpty(),
                            if (a.isPosting) "✓" else "",
                            a(a.balance),
                        ),
                        style = when {
                            // The order of the branches matters. A non-posting account is styled
                            // Subtotal even when it is inactive, so Muted only ever applies to
                            // inactive posting accounts.
                            !a.isPosting -> RowStyle.Subtotal
                            !a.isActive -> RowStyle.Muted
                            else -> RowStyle.Normal
                        },
                        indent = (a.level - 1).coerceIn(0, 4),
                    )
                },
            ),
        )
        return PelbevexReport(
            title = "دليل الحسابات",
            subtitle = "الحسابات بشجرتها وطبيعتها وأرصدتها",
            filters = sub,
            kpis = kpis,
            sections = sections,
            code = "COA",
        )
    }

    /**
     * Builds the vouchers report. The caller supplies the title, while the subtitle is fixed. The
     * table lists vouchers newest first, and the total row is appended after sorting so it always
     * stays last.
     */
    fun vouchers(title: String, rows: List<VoucherView>, query: String): PelbevexReport {
        val sub = buildList { if (query.isNotBlank()) add("بحث: $query") }
        // Vouchers are classed by substring match on voucherType. A type containing neither word
        // is left out of both KPIs but still counted in the table's total row, and a type
        // containing both is counted in both sums.
        val receipts = rows.filter { it.voucherType.contains("قبض") }.sumOf { it.amount }
        val payments = rows.filter { it.voucherType.contains("صرف") }.sumOf { it.amount }
        // The net KPI is Good when receipts equal payments, including the empty case where both
        // are zero. It turns Bad only when payments exceed receipts, for example 1,000 against
        // 1,200.
        val kpis = listOf(
            ReportKpi("عدد السندات", rows.size.toString()),
            ReportKpi("المقبوضات", FinFormat.money(receipts), tone = ReportTone.Good),
            ReportKpi("المدفوعات", FinFormat.money(payments), tone = ReportTone.Warn),
            ReportKpi("الصافي", FinFormat.money(receipts - payments),
                tone = if (receipts >= payments) ReportTone.Good else ReportTone.Bad),
        )
        // The total row's amount is the sum of all vouchers regardless of type, so it can differ
        // from the receipts plus payments shown in the KPIs.
        val sections = listOf(
            ReportSection.Table(
                title = "السندات",
                columns = listOf(
                    ReportColumn("رقم السند", 1.3f),
                    ReportColumn("التاريخ", 0.9f),
                    ReportColumn("النوع", 0.7f),
                    ReportColumn("الحساب المقابل", 2.0f),
                    ReportColumn("البيان", 2.2f),
                    n("المبلغ", 1.1f),
                    ReportColumn("القيد", 1.2f),
                    ReportColumn("الحالة", 0.8f),
                ),
                rows = rows.sortedByDescending { it.voucherDate }.map { v ->
                    ReportRow(
                        listOf(
                            v.voucherNo, day(v.voucherDate), v.voucherType,
                            "${v.counterpartCode} ${v.counterpartName}",
                            v.description, a(v.amount), v.entryNo, v.status,
                        ),
                    )
                } + ReportRow(
                    listOf("الإجمالي", "", "", "", "", a(rows.sumOf { it.amount }), "", ""),
                    RowStyle.Total,
                ),
                empty = "لا سندات.",
            ),
        )
        // Title and subtitle are passed by position here, while the other arguments are named.
        return PelbevexReport(title, "سندات القبض والصرف وقيودها", filters = sub, kpis = kpis,
            sections = sections, code = "VCH")
    }

    /**
     * Builds the general ledger report. With a null account, the title has no suffix and the
     * subtitle says all accounts. Otherwise the account's code and Arabic name are appended to the
     * title.
     */
    fun ledger(rows: List<LedgerLine>, account: ChartAccount?): PelbevexReport {
        val debit = rows.sumOf { it.debit }
        val credit = rows.sumOf { it.credit }
        // For an account with code 1101 the title ends with " — 1101 " followed by its Arabic
        // name. When account is null, the scope is the empty string.
        val scope = account?.let { " — ${it.code} ${it.arabicName}" } ?: ""
        val title = "دفتر الأستاذ العام$scope"
        val subtitle = if (account == null) "كل الحسابات" else "كشف حساب ${account.code}"
        val kpis = listOf(
            ReportKpi("الحركات", rows.size.toString()),
            ReportKpi("إجمالي المدين", FinFormat.money(debit)),
            ReportKpi("إجمالي الدائن", FinFormat.money(credit)),
            ReportKpi("الرصيد", FinFormat.money(debit - credit), tone = ReportTone.Accent),
        )
        // تجميع حسب الحساب عند العرض الشامل؛ أسطر متسلسلة عند كشف حساب واحد
        val groups = rows.groupBy { "${it.accountCode} ${it.accountName}" }
        // Each account key becomes its own table, in the order the accounts first appear in the
        // rows, because groupBy keeps insertion order. Lines are sorted by entryDate inside each
        // table, and runningBalance is shown as supplied. The total row's balance cell is the
        // group's net debit minus credit, for example 500 − 200 = 300, and not the last running
        // balance.
        val sections = groups.map { (groupTitle, lines) ->
            ReportSection.Table(
                title = groupTitle,
                columns = listOf(
                    ReportColumn("التاريخ", 0.9f),
                    ReportColumn("رقم القيد", 1.4f),
                    ReportColumn("البيان", 2.6f),
                    ReportColumn("المرجع", 1.1f),
                    n("مدين"),
                    n("دائن"),
                    n("الرصيد", 1.1f),
                ),
                rows = lines.sortedBy { it.entryDate }.map { l ->
                    ReportRow(
                        listOf(
                            day(l.entryDate), l.entryNo, l.description, l.referenceNo,
                            a(l.debit), a(l.credit),
                            a(l.runningBalance),
                        ),
                    )
                } + ReportRow(
                    listOf("المجموع", "", "", "",
                        a(lines.sumOf { it.debit }),
                        a(lines.sumOf { it.credit }),
                        a(lines.sumOf { it.debit - it.credit })),
                    RowStyle.Total,
                ),
            )
        }.ifEmpty {
            // With no rows there are no groups, so a single empty table with its empty text is
            // returned. The report therefore always has at least one section.
            listOf(
                ReportSection.Table(
                    title = "الحركات",
                    columns = listOf(ReportColumn("البيان")),
                    rows = emptyList(),
                    empty = "لا حركات.",
                ),
            )
        }
        return PelbevexReport(title, subtitle, kpis = kpis, sections = sections, code = "GL")
    }

    /**
     * Builds the trial balance from four column sums. The same movement and balance totals feed
     * both the KPIs and the table's total row.
     */
    fun trial(rows: List<TrialBalanceLine>): PelbevexReport {
        val td = rows.sumOf { it.movementDebit }
        val tc = rows.sumOf { it.movementCredit }
        val bd = rows.sumOf { it.balanceDebit }
        val bc = rows.sumOf { it.balanceCredit }
        // Both the label and the tone of the last KPI test the absolute difference against 0.01.
        // For bd = 1000.004 and bc = 1000 the report reads balanced and Good, yet the value shown
        // is still the raw difference bd − bc.
        val kpis = listOf(
            ReportKpi("الحسابات", rows.size.toString()),
            ReportKpi("مجموع الأرصدة المدينة", FinFormat.money(bd)),
            ReportKpi("مجموع الأرصدة الدائنة", FinFormat.money(bc)),
            ReportKpi(
                if (kotlin.math.abs(bd - bc) < 0.01) "الميزان متوازن" else "فرق الميزان",
                FinFormat.money(bd - bc),
                tone = if (kotlin.math.abs(bd - bc) < 0.01) ReportTone.Good else ReportTone.Bad,
            ),
        )
        // Rows are sorted by accountCode as strings. The total row leaves the code cell blank so
        // that its label sits under the name column.
        val sections = listOf(
            ReportSection.Table(
                title = "الميزان",
                columns = listOf(
                    ReportColumn("الرمز", 0.8f),
                    ReportColumn("اسم الحساب", 2.6f),
                    n("حركة مدين"),
                    n("حركة دائن"),
                    n("رصيد مدين"),
                    n("رصيد دائن"),
                ),
                rows = rows.sortedBy { it.accountCode }.map { l ->
                    ReportRow(
                        listOf(
                            l.accountCode, l.accountName,
                            a(l.movementDebit), a(l.movementCredit),
                            a(l.balanceDebit), a(l.balanceCredit),
                        ),
                    )
                } + ReportRow(
                    listOf("", "الإجمالي", a(td), a(tc),
                        a(bd), a(bc)),
                    RowStyle.Total,
                ),
            ),
        )
        return PelbevexReport(
            title = "ميزان المراجعة",
            subtitle = "الحركات والأرصدة لكل حساب",
            kpis = kpis,
            sections = sections,
            code = "TB",
        )
    }

    /**
     * Builds the cash flow report from one pass of sums. The net KPI is Good when inflow equals
     * outflow, and Bad only when outflow is larger.
     */
    fun cashFlow(rows: List<CashFlowLine>): PelbevexReport {
        val inflow = rows.sumOf { it.inflow }
        val outflow = rows.sumOf { it.outflow }
        val kpis = listOf(
            ReportKpi("التدفقات الداخلة", FinFormat.money(inflow), tone = ReportTone.Good),
            ReportKpi("التدفقات الخارجة", FinFormat.money(outflow), tone = ReportTone.Warn),
            ReportKpi("صافي التدفق", FinFormat.money(inflow - outflow),
                tone = if (inflow >= outflow) ReportTone.Good else ReportTone.Bad),
        )
        // The first table has one row per category, in first-appearance order, each showing its
        // own inflow, outflow and net. Its total row uses the overall sums, so it equals the sum
        // of the category rows. The second table keeps the input order unsorted, so each
        // runningBalance appears next to the line it was supplied with.
        val sections = listOf(
            ReportSection.Table(
                title = "حسب النشاط",
                columns = listOf(
                    ReportColumn("النشاط", 2.0f),
                    n("داخل"),
                    n("خارج"),
                    n("الصافي"),
                ),
                rows = rows.groupBy { it.category }.map { (cat, lines) ->
                    ReportRow(
                        listOf(cat, a(lines.sumOf { it.inflow }),
                            a(lines.sumOf { it.outflow }),
                            a(lines.sumOf { it.inflow - it.outflow })),
                    )
                } + ReportRow(
                    listOf("الإجمالي", a(inflow), a(outflow),
                        a(inflow - outflow)),
                    RowStyle.Total,
                ),
            ),
            ReportSection.Table(
                title = "الحركات",
                columns = listOf(
                    ReportColumn("التاريخ", 0.9f),
                    ReportColumn("المرجع", 1.2f),
                    ReportColumn("البيان", 2.6f),
                    ReportColumn("النشاط", 0.9f),
                    n("داخل"),
                    n("خارج"),
                    n("الرصيد", 1.1f),
                ),
                rows = rows.map { l ->
                    ReportRow(
                        listOf(
                            day(l.entryDate), l.referenceNo, l.description, l.category,
                            a(l.inflow), a(l.outflow),
                            a(l.runningBalance),
                        ),
                    )
                },
                empty = "لا حركات نقدية.",
            ),
        )
        return PelbevexReport("قائمة التدفقات النقدية", "المقبوضات والمدفوعات حسب النشاط",
            kpis = kpis, sections = sections, code = "CF")
    }

    /**
     * The sign of netVat selects both the KPI label and its tone, with zero treated as payable.
     * The KPI shows abs(netVat), but the table's net row shows the signed value. For example,
     * netVat = −250 gives the refund label, a Good tone, 250 in the KPI, and −250 passed to the
     * net row.
     */
    fun vat(v: VatSummary): PelbevexReport {
        val kpis = listOf(
            ReportKpi("ضريبة المخرجات", FinFormat.money(v.outputVat)),
            ReportKpi("ضريبة المدخلات", FinFormat.money(v.inputVat)),
            ReportKpi(
                if (v.netVat >= 0) "صافي المستحق للهيئة" else "صافي المسترد",
                FinFormat.money(abs(v.netVat)),
                tone = if (v.netVat >= 0) ReportTone.Warn else ReportTone.Good,
            ),
        )
        val sections = listOf(
            ReportSection.Table(
                title = "الإقرار",
                columns = listOf(
                    ReportColumn("البند", 2.6f),
                    n("المبلغ الخاضع"),
                    n("الضريبة"),
                ),
                rows = listOf(
                    ReportRow(listOf("المبيعات الخاضعة", a(v.salesTaxable),
                        a(v.outputVat))),
                    ReportRow(listOf("المشتريات والمصروفات الخاضعة",
                        a(v.purchaseTaxable), a(v.inputVat))),
                    ReportRow(listOf("صافي الضريبة", "", a(v.netVat)), RowStyle.Total),
                ),
            ),
        )
        // A fixed disclaimer that is attached to every VAT report whatever the figures are.
        val notes = listOf(
            "ملخص تشغيلي من الفواتير المتزامنة؛ لا يغني عن الإقرار المقدم لهيئة الزكاة والضريبة والجمارك.",
        )
        return PelbevexReport(
            title = "ملخص ضريبة القيمة المضافة",
            subtitle = "المخرجات والمدخلات وصافي المستحق",
            kpis = kpis,
            sections = sections,
            notes = notes,
            code = "VAT",
        )
    }

    /**
     * Builds the analysis report with no KPIs. The sections always appear in the order ratios,
     * period comparison, then common-size, which differs from the parameter order. Empty lists
     * still produce their tables, with only headers and no rows.
     */
    fun analysis(
        commonSize: List<CommonSizeLine>,
        comparison: List<PeriodComparisonLine>,
        ratios: List<FinancialRatio>,
    ): PelbevexReport {
        // buildList keeps the three tables in the order they are added. Reordering the add calls
        // reorders the sections in the report.
        val sections = buildList {
            add(
                ReportSection.Table(
                    title = "النسب المالية",
                    columns = listOf(
                        ReportColumn("النسبة", 2.0f),
                        n("القيمة"),
                        ReportColumn("الدلالة", 3.0f),
                    ),
                    rows = ratios.map { r ->
                        ReportRow(
                            listOf(
                                r.name,
                                r.value?.let { "${FinFormat.fixed(it, "#,##0.00")} ${r.unit}" } ?: "—",
                                r.note,
                            ),
                        )
                    },
                ),
            )
            // A null changePercent shows a dash, while non-null values go through FinFormat.fixed
            // with the pattern "0.0" and get a percent sign appended. The current, previous and
            // change cells are passed to a for every row.
            add(
                ReportSection.Table(
                    title = "المقارنة بين الفترات",
                    columns = listOf(
                        ReportColumn("المؤشر", 2.0f),
                        n("الحالية"),
                        n("السابقة"),
                        n("التغير"),
                        n("%", 0.7f),
                    ),
                    rows = comparison.map { c ->
                        ReportRow(
                            listOf(
                                c.metric,
                                a(c.currentValue), a(c.previousValue),
                                a(c.change),
                                c.changePercent?.let { "${FinFormat.fixed(it, "0.0")}%" } ?: "—",
                            ),
                        )
                    },
                ),
            )
            // Unlike the other two tables, percentage has no null branch here, so every line gets
            // a formatted percent. Statement and section are joined with " / ".
            add(
                ReportSection.Table(
                    title = "التحليل الرأسي",
                    columns = listOf(
                        ReportColumn("القائمة / القسم", 1.6f),
                        ReportColumn("الحساب", 2.4f),
                        n("المبلغ"),
                        n("النسبة", 0.8f),
                    ),
                    rows = commonSize.map { l ->
                        ReportRow(
                            listOf(
                                "${l.statement} / ${l.section}",
                                "${l.accountCode} ${l.accountName}",
                                a(l.amount),
                                "${FinFormat.fixed(l.percentage, "0.0")}%",
                            ),
                        )
                    },
                ),
            )
        }
        return PelbevexReport(
            title = "التحليل المالي",
            subtitle = "النسب المالية والتحليل الرأسي والمقارنة بين الفترات",
            sections = sections,
            code = "FA",
        )
    }

    /**
     * Builds the closing-entry report for one period. The subtitle depends only on alreadyPosted.
     * A netResult of zero is Good, and only a negative result is Bad.
     */
    fun closing(p: ClosingPreview): PelbevexReport {
        val title = "قيد إقفال الفترة ${p.periodKey}"
        val subtitle = if (p.alreadyPosted) "مرحّل" else "معاينة قبل الترحيل"
        val kpis = listOf(
            ReportKpi("الإيرادات", FinFormat.money(p.revenue)),
            ReportKpi("المصروفات", FinFormat.money(p.expenses)),
            ReportKpi("صافي النتيجة", FinFormat.money(p.netResult),
                tone = if (p.netResult < 0) ReportTone.Bad else ReportTone.Good),
        )
        // The total row sums the debit and credit columns of the closing lines separately. When
        // the entry is balanced the two totals match.
        val sections = listOf(
            ReportSection.Table(
                title = "أسطر القيد",
                columns = listOf(
                    ReportColumn("الحساب", 3.0f),
                    n("مدين"),
                    n("دائن"),
                ),
                rows = p.lines.map { l: JournalEntryLine ->
                    ReportRow(listOf("${l.accountCode} ${l.accountName}",
                        a(l.debit), a(l.credit)))
                } + ReportRow(
                    listOf("الإجمالي", a(p.lines.sumOf { it.debit }),
                        a(p.lines.sumOf { it.credit })),
                    RowStyle.Total,
                ),
                empty = "لا أرصدة إيرادات أو مصروفات لإقفالها.",
            ),
        )
        // This is the only report here whose period is the closed period key.
        return PelbevexReport(title, subtitle, period = p.periodKey, kpis = kpis,
            sections = sections, code = "CLS")
    }
}
