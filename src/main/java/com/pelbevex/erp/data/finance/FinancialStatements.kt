/*
 * Builds income-statement and financial-position reports from a FinanceBook, with one column of
 * figures per period. build first gets the column list of (label, from, to) from periods, then
 * indexes one ledger tree per column and passes those indices to income or position. Those two
 * walk the account tree for the end date and add StatementLine rows in display order to one shared
 * list, each row holding one value per column. A value is found by looking up the account code in
 * that column's index, so a code missing from a column counts as zero.
 */
package com.pelbevex.erp.data.finance

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

object FinancialStatements {

    /**
     * Indexed by monthValue - 1 to label monthly columns.
     */
    private val monthNames = listOf(
        "يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
        "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"
    )

    // ── الفترات: (label, from, to) ──
    fun periods(
        statement: String, mode: String, vertical: Boolean,
        from: LocalDate?, to: LocalDate
    ): List<Triple<String, LocalDate?, LocalDate>> {
        val out = mutableListOf<Triple<String, LocalDate?, LocalDate>>()
        // A vertical layout always yields exactly one column, whatever the mode.
        if (vertical) {
            val lbl = if (statement == "position") "كما في " + FinFormat.date(to) else "المبلغ"
            out.add(Triple(lbl, from, to))
            return out
        }
        // Columns run from January 1 of to's year, and from is ignored. For example, to =
        // 2024-05-15 in monthly mode gives January to April in full and then May 1–15, and the
        // loop stops at June because it starts after to.
        if (mode == "monthly" || mode == "quarterly") {
            val monthsPer = if (mode == "monthly") 1L else 3L
            var cur = LocalDate.of(to.year, 1, 1)   // يبدأ دائماً من يناير
            val count = (12 / monthsPer).toInt()
            for (i in 0 until count) {
                if (cur.isAfter(to)) break
                val end = cur.plusMonths(monthsPer).minusDays(1)
                // Clamps the last period so no column runs past to; in quarterly mode with the
                // same to, the second quarter becomes April 1 to May 15.
                val realEnd = if (end.isAfter(to)) to else end
                val lbl = if (monthsPer == 1L) monthNames[cur.monthValue - 1] else "الربع ${i + 1}"
                out.add(Triple(lbl, cur, realEnd))
                cur = cur.plusMonths(monthsPer)
            }
            return out
        }
        // current
        val lbl = if (statement == "position") "كما في " + FinFormat.date(to) else "الفترة الحالية"
        out.add(Triple(lbl, from, to))
        if (statement == "position") {
            // Position columns are balances at a date. The comparison column ends the day before
            // from only for previousPeriod with a known from, and otherwise one year before to,
            // with a null start so it is cumulative.
            val prevEnd = if (mode == "previousPeriod" && from != null) from.minusDays(1) else to.minusYears(1)
            out.add(Triple("كما في " + FinFormat.date(prevEnd), null, prevEnd))
        } else {
            // Without a from date, compPair returns null and the report keeps only the current
            // column.
            compPair(from, to, mode)?.let { (cf, ct) ->
                val cLbl = if (mode == "previousYear") "نفس الفترة من السنة السابقة" else "الفترة السابقة"
                out.add(Triple(cLbl, cf, ct))
            }
        }
        return out
    }

    private fun compPair(from: LocalDate?, to: LocalDate, mode: String): Pair<LocalDate, LocalDate>? {
        val f = from ?: return null
        if (mode == "previousYear") return f.minusYears(1) to to.minusYears(1)
        // True only when from is the first of a month and to is the last day of a month, because
        // to + 1 day then falls on day 1.
        val fullMonths = (f.dayOfMonth == 1 && to.plusDays(1).dayOfMonth == 1)
        return if (fullMonths) {
            // Inclusive month count. For example, from 2024-04-01 to 2024-06-30 gives n = 3 and
            // the comparison 2024-01-01 to 2024-03-31, ending the day before from.
            val n = ChronoUnit.MONTHS.between(YearMonth.from(f), YearMonth.from(to)) + 1
            f.minusMonths(n) to f.minusMonths(n).plusMonths(n).minusDays(1)
        } else {
            // Inclusive day count for partial months. For example, 2024-03-10 to 2024-03-19 gives
            // n = 10 and the comparison 2024-02-29 to 2024-03-09, a window of the same length
            // ending just before from.
            val n = ChronoUnit.DAYS.between(f, to) + 1
            f.minusDays(n) to f.minusDays(1)
        }
    }

    // ── البناء ──
    fun build(
        book: FinanceBook, statement: String, mode: String, vertical: Boolean, detailed: Boolean,
        search: String, from: LocalDate?, to: LocalDate
    ): StatementReport {
        val persList = periods(statement, mode, vertical, from, to)
        return if (statement == "position") {
            // Each position column indexes a tree from the beginning up to that column's end date,
            // so its figures are cumulative balances; profits is computed from the same trees.
            val indices = persList.map { (_, _, t) -> FinanceFigures.index(book.tree(null, t)) }
            val profits = persList.map { (_, _, t) -> FinanceFigures.profit(book.tree(null, t)) }
            val cols = persList.map { it.first }
            // The row structure comes from the first column's tree, and every column is then read
            // from it by account code.
            val tree = book.tree(null, persList.first().third)
            position(tree, indices, profits, cols, detailed, search)
        } else {
            val indices = persList.map { (_, f, t) -> FinanceFigures.index(book.tree(f, t, true)) }.toMutableList()
            var cols = persList.map { it.first }
            var extra = false
            var note: String? = null
            if (!vertical && (mode == "monthly" || mode == "quarterly") && persList.size > 1) {
                // For multi-column monthly or quarterly layouts, an extra total column covers the
                // first period's start to the last period's end. It is appended after the period
                // columns, so cols and indices stay the same length.
                indices.add(FinanceFigures.index(book.tree(persList.first().second, persList.last().third, true)))
                cols = cols + "الإجمالي"; extra = true
            }
            // A comparison mode that produced only one column means from was null, so the report
            // carries an explanatory note instead.
            if (!vertical && (mode == "previousYear" || mode == "previousPeriod") && persList.size < 2)
                note = "المقارنة تحتاج فترة محددة البداية والنهاية."
            val tree = book.tree(null, to)
            income(tree, indices, cols, detailed, search, extra, note)
        }
    }

    // ══════════════════════════════════════════════════════════
    // قائمة الدخل
    // ══════════════════════════════════════════════════════════
    private fun value(idx: List<Map<String, LedgerNode>>, m: Int, code: String, rev: Boolean): Double {
        val n = idx[m][code] ?: return 0.0
        // rev gives credit minus debit for credit-side groups such as revenue; otherwise the
        // result is debit minus credit.
        return if (rev) n.credit - n.debit else n.debit - n.credit
    }
    private fun vector(cols: Int, idx: List<Map<String, LedgerNode>>, code: String, rev: Boolean): DoubleArray =
        DoubleArray(cols) { value(idx, it, code, rev) }
    private fun sumSet(cols: Int, idx: List<Map<String, LedgerNode>>, set: List<LedgerNode>, rev: Boolean): DoubleArray =
        DoubleArray(cols) { m -> set.sumOf { value(idx, m, it.code, rev) } }
    private fun vsum(cols: Int, a: DoubleArray, b: DoubleArray, sign: Int): DoubleArray =
        DoubleArray(cols) { a[it] + sign * b[it] }

    private fun incomeNode(
        cols: Int, idx: List<Map<String, LedgerNode>>, n: LedgerNode, rev: Boolean,
        level: Int, lines: MutableList<StatementLine>, detailed: Boolean, search: String
    ) {
        val v = vector(cols, idx, n.code, rev)
        // Values under 0.005 in every column count as zero, so all-zero accounts are dropped
        // together with their subtree.
        if (v.all { kotlin.math.abs(it) < 0.005 }) return
        val forceKids = detailed || search.isNotEmpty()
        // Children are expanded only in detailed mode or while searching, and only those with a
        // non-zero column are kept.
        val kids = if (forceKids) n.children.filter { vector(cols, idx, it.code, rev).any { i -> kotlin.math.abs(i) >= 0.005 } }
        else emptyList()
        val matches = search.isEmpty() || n.name.contains(search, true) || n.code.contains(search, true)
        // A node is listed when it matches the search or has at least one non-zero child to show.
        // Level-1 nodes are always typed group, and deeper nodes are typed account only when they
        // have no listed children.
        if (matches || kids.isNotEmpty()) {
            val type = if (kids.isEmpty() && level != 1) "account" else "group"
            lines.add(StatementLine(type, n.name, n.code, level, v))
        }
        for (c in kids) incomeNode(cols, idx, c, rev, level + 1, lines, detailed, search)
    }

    private fun incomeSection(
        cols: Int, idx: List<Map<String, LedgerNode>>, title: String, set: List<LedgerNode>, rev: Boolean,
        totalLabel: String, total: DoubleArray, lines: MutableList<StatementLine>,
        detailed: Boolean, search: String
    ) {
        // Section headers carry a zero vector so that every row has cols values.
        lines.add(StatementLine("section", title, null, 0, DoubleArray(cols)))
        for (n in set) incomeNode(cols, idx, n, rev, 1, lines, detailed, search)
        lines.add(StatementLine("total", totalLabel, null, 0, total))
    }

    private fun income(
        tree: List<LedgerNode>, idx: List<Map<String, LedgerNode>>, titles: List<String>,
        detailed: Boolean, search: String, totalCol: Boolean, note: String?
    ): StatementReport {
        // cols counts the index list, which includes the appended total column when there is one.
        val cols = idx.size
        val g = FinanceFigures.incomeGroups(tree)
        val lines = mutableListOf<StatementLine>()
        val s = search.trim()
        val revE = sumSet(cols, idx, g.operatingRevenue, true)
        val cosE = sumSet(cols, idx, g.costOfSales, false)
        // Gross profit is revenue minus cost of sales, and operating profit is that minus
        // operating expenses. Net is operating profit plus other revenue minus other expenses. For
        // example, revenue 1000, cost 600, opex 250, other revenue 20 and other expenses 30 give
        // 400, then 150, then 140.
        val gp = vsum(cols, revE, cosE, -1)
        val opexE = sumSet(cols, idx, g.operatingExpenses, false)
        val op = vsum(cols, gp, opexE, -1)
        val orE = sumSet(cols, idx, g.otherRevenue, true)
        val oeE = sumSet(cols, idx, g.otherExpenses, false)
        val netV = vsum(cols, vsum(cols, op, orE, 1), oeE, -1)

        incomeSection(cols, idx, "الإيرادات", g.operatingRevenue, true, "صافي الإيرادات", revE, lines, detailed, s)
        incomeSection(cols, idx, "تكلفة المبيعات", g.costOfSales, false, "إجمالي تكلفة المبيعات", cosE, lines, detailed, s)
        lines.add(StatementLine("result", "مجمل الربح", null, 0, gp))
        incomeSection(cols, idx, "المصروفات التشغيلية", g.operatingExpenses, false, "إجمالي المصروفات التشغيلية", opexE, lines, detailed, s)
        lines.add(StatementLine("result", "الربح التشغيلي", null, 0, op))
        // The other-revenue and other-expense sections are shown only when those groups exist.
        // Their sums are still part of netV, where an empty group adds zero.
        if (g.otherRevenue.isNotEmpty()) incomeSection(cols, idx, "إيرادات أخرى", g.otherRevenue, true, "إجمالي الإيرادات الأخرى", orE, lines, detailed, s)
        if (g.otherExpenses.isNotEmpty()) incomeSection(cols, idx, "أعباء وخسائر أخرى", g.otherExpenses, false, "إجمالي الأعباء والخسائر", oeE, lines, detailed, s)
        lines.add(StatementLine("net", "صافي الربح (الخسارة)", null, 0, netV))

        // The two zero arrays fill the slots that position uses for the liability and equity
        // totals.
        return StatementReport(titles, lines, revE, gp, op, netV, DoubleArray(cols), DoubleArray(cols), totalCol, note)
    }

    // ══════════════════════════════════════════════════════════
    // قائمة المركز المالي
    // ══════════════════════════════════════════════════════════
    private fun pval(idx: List<Map<String, LedgerNode>>, m: Int, code: String, neg: Boolean): Double {
        val n = idx[m][code] ?: return 0.0
        // neg flips the sign of the closing balance; liabilities and equity call this with true.
        return if (neg) -n.closing else n.closing
    }
    private fun pvector(cols: Int, idx: List<Map<String, LedgerNode>>, code: String, neg: Boolean): DoubleArray =
        DoubleArray(cols) { pval(idx, it, code, neg) }
    private fun psum(cols: Int, idx: List<Map<String, LedgerNode>>, set: List<LedgerNode>, neg: Boolean): DoubleArray =
        DoubleArray(cols) { m -> set.sumOf { pval(idx, m, it.code, neg) } }

    private fun pnode(
        cols: Int, idx: List<Map<String, LedgerNode>>, n: LedgerNode, neg: Boolean,
        level: Int, lines: MutableList<StatementLine>, detailed: Boolean, search: String
    ) {
        val v = pvector(cols, idx, n.code, neg)
        if (v.all { kotlin.math.abs(it) < 0.005 }) return
        val forceKids = detailed || search.isNotEmpty()
        val kids = if (forceKids) n.children.filter { pvector(cols, idx, it.code, neg).any { i -> kotlin.math.abs(i) >= 0.005 } }
        else emptyList()
        val matches = search.isEmpty() || n.name.contains(search, true) || n.code.contains(search, true)
        if (matches || kids.isNotEmpty()) {
            val type = if (kids.isEmpty() && level != 1) "account" else "group"
            lines.add(StatementLine(type, n.name, n.code, level, v))
        }
        for (c in kids) pnode(cols, idx, c, neg, level + 1, lines, detailed, search)
    }

    private fun position(
        tree: List<LedgerNode>, idx: List<Map<String, LedgerNode>>, profits: List<Double>, cols: List<String>,
        detailed: Boolean, search: String
    ): StatementReport {
        val n = idx.size
        val top = tree.filter { it.level == 1 }
        // Takes top-level accounts whose code starts with the given digit and replaces each one
        // that has children with those children, so rows start one level below the top.
        fun group(pref: Char) = top.filter { it.code.startsWith(pref) }.flatMap { if (it.hasChildren) it.children else listOf(it) }
        val lines = mutableListOf<StatementLine>()
        val s = search.trim()

        val assets = group('1')
        val assetsT = psum(n, idx, assets, false)
        lines.add(StatementLine("section", "الأصول", null, 0, DoubleArray(n)))
        for (a in assets) pnode(n, idx, a, false, 1, lines, detailed, s)
        lines.add(StatementLine("result", "إجمالي الأصول", null, 0, assetsT))

        val liabs = group('2')
        val liabT = psum(n, idx, liabs, true)
        lines.add(StatementLine("section", "الالتزامات", null, 0, DoubleArray(n)))
        for (l in liabs) pnode(n, idx, l, true, 1, lines, detailed, s)
        lines.add(StatementLine("total", "إجمالي الالتزامات", null, 0, liabT))

        val eqs = group('3')
        // Profits are padded with zero for any column beyond the profits list; build supplies one
        // profit per column.
        val pAdj = DoubleArray(n) { if (it < profits.size) profits[it] else 0.0 }
        val eqSum = psum(n, idx, eqs, true)
        // The equity total includes each column's profit, which is shown as a separate row.
        val eqT = DoubleArray(n) { eqSum[it] + pAdj[it] }
        lines.add(StatementLine("section", "حقوق الملكية", null, 0, DoubleArray(n)))
        for (e in eqs) pnode(n, idx, e, true, 1, lines, detailed, s)
        // The profit row appears only when some column is non-zero, but it is counted in eqT
        // either way.
        if (pAdj.any { kotlin.math.abs(it) >= 0.005 }) {
            lines.add(StatementLine("group", "الأرباح (الخسائر) المتراكمة غير المقفلة", null, 1, pAdj))
        }
        lines.add(StatementLine("total", "إجمالي حقوق الملكية", null, 0, eqT))

        // Liabilities plus equity, shown as the result row opposite total assets.
        val liabEqT = DoubleArray(n) { liabT[it] + eqT[it] }
        lines.add(StatementLine("result", "إجمالي الالتزامات وحقوق الملكية", null, 0, liabEqT))

        return StatementReport(cols, lines, assetsT, DoubleArray(n), DoubleArray(n), DoubleArray(n), liabT, eqT,
            false, null)
    }
}
