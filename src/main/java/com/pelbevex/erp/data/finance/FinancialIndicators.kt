/*
 * Prepares the financial dashboard data from a ledger book and derives indicators from it. read
 * queries several cumulative and period trees plus monthly totals. It tags account codes as
 * revenue, expense, other revenue or cash, then builds monthly series, current-versus-prior-year
 * totals, the position and the largest expense slices into one FiData. gauges and cycle compute
 * ratios from that FiData, and reading turns all three results into graded sentences, so read must
 * run first. Every ratio goes through div, which returns null for a near-zero denominator and
 * otherwise scales the quotient and rounds it to two decimals.
 */
package com.pelbevex.erp.data.finance

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * المؤشّرات المالية: كوّة، وقراءة مترجمة ودورة نقدية.
 */
object FinancialIndicators {

    /** قسمة آمنة تُقرّب إلى رقمين - تعيد null عند المقام صفر. */
    private fun div(a: Double, b: Double, scale: Double = 1.0): Double? =
        if (kotlin.math.abs(b) < 1e-9) null
        else Math.rint(a / b * scale * 100.0) / 100.0

    /** يجهّز كل البيانات اللازمة للوحة من سجلّات الدفتر. */
    fun read(book: FinanceBook, start: LocalDate?, to: LocalDate): FiData {
        // Without a start date the period covers twelve whole months ending in the month of to,
        // e.g. to = 2024-06-15 gives 2023-07-01.
        val fr = start ?: to.withDayOfMonth(1).minusMonths(11)
        // سلسلة شهرية آمنة (≤ 24 شهرًا) لكل بداية شهر من أول الفترة حتى آخرها
        var series = fr.withDayOfMonth(1)
        val end = to.withDayOfMonth(1)
        // Caps the chart at 24 month starts, e.g. fr 2022-01-01 and end 2024-06-01 are 29 months
        // apart, so series becomes 2022-07-01.
        if (ChronoUnit.MONTHS.between(YearMonth.from(series), YearMonth.from(end)) >= 24)
            series = end.minusMonths(23)
        // When fr falls mid-month, the first of its month is earlier, so the series starts at fr
        // itself. The month list below still begins at that month.
        if (series.isBefore(fr)) series = fr       // لا يُحتسب قبل بداية الفترة
        val tree = book.tree(null, to)          // شجرة تراكمية للمركز (إلى نهاية الفترة)
        val period = book.tree(fr, to, true)
        val prevPeriod = book.tree(fr.minusYears(1), to.minusYears(1), true)  // نفس الفترة قبل سنة
        val asOfFrom = book.tree(series, to)    // رصيد ما قبل سلسلة الصندوق
        val asOfPrev = book.tree(null, to.minusYears(1))   // مركز ما قبل سنة
        val monthly = book.monthlyTotals(series, to)   // سلسلة شهرية دفعة واحدة

        val groups = FinanceFigures.incomeGroups(tree)
        val category = HashMap<String, String>()
        // Later mark calls overwrite earlier ones, so a code found in two groups keeps the last
        // category assigned.
        fun mark(list: List<LedgerNode>, cat: String) = FinanceFigures.walk(list).forEach { category[it.code] = cat }
        mark(groups.operatingRevenue, "revenue"); mark(groups.otherRevenue, "otherRevenue")
        mark(groups.costOfSales, "expense"); mark(groups.operatingExpenses, "expense"); mark(groups.otherExpenses, "expense")
        val cashCodes = FinanceFigures.codesUnder(tree, *FinanceBook.postedCodes("1110", "1120"))

        val months = ArrayList<YearMonth>()
        var ym = YearMonth.from(series)
        val last = YearMonth.from(to)
        // The list runs from the series month through the month of to, inclusive, so a partly
        // elapsed final month is still included.
        while (!ym.isAfter(last)) { months.add(ym); ym = ym.plusMonths(1) }
        val rev = DoubleArray(months.size); val exp = DoubleArray(months.size)
        val net = DoubleArray(months.size); val flow = DoubleArray(months.size)
        months.forEachIndexed { i, m ->
            monthly[m]?.forEach { (code, dc) ->
                val (d, c) = dc
                // A cash code adds debit minus credit to the flow, and the same code can also
                // count under a category below.
                if (code in cashCodes) flow[i] += d - c
                // Revenue uses credit minus debit and expenses use debit minus credit. Other
                // revenue affects only net, and uncategorised codes are ignored.
                when (category[code]) {
                    "revenue" -> { rev[i] += c - d; net[i] += c - d }
                    "expense" -> { exp[i] += d - c; net[i] -= d - c }
                    "otherRevenue" -> net[i] += c - d
                }
            }
        }
        // رصيد الصندوق الافتتاحي عند بداية السلسلة = أرصدة أبنائه في قائمة المركز التراكمية عند تلك النقطة
        val asOfIdx = FinanceFigures.index(asOfFrom)
        // Opening cash is the sum of the cash codes' ownOpening at the series start. The series
        // then accumulates each month's flow, e.g. 1000 with flows 200 and −50 gives 1200, then
        // 1150.
        var cash = cashCodes.sumOf { asOfIdx[it]?.ownOpening ?: 0.0 }
        val cashSeries = DoubleArray(months.size) { i -> cash += flow[i]; cash }

        val pos = FinanceFigures.position(tree)                    // مركز الفترة (للكوّة والدورة)
        val pos1 = FinanceFigures.position(asOfPrev)               // المركز قبل سنة (لمقارنة النقد)
        val perIdx = FinanceFigures.index(period)
        val costNodes = groups.costOfSales + groups.operatingExpenses + groups.otherExpenses
        // Each cost node's value is its net debit for the period, with a missing node counting as
        // zero. Only positive values remain, largest first.
        val sliced = costNodes.map { it.name to (perIdx[it.code]?.let { c -> c.debit - c.credit } ?: 0.0) }
            .filter { it.second > 0 }.sortedByDescending { it.second }
        val slices = sliced.take(5).map { (n, v) -> Slice(n, v) }.toMutableList()
        // At most six slices result: with eight positive costs, the top five stay and the other
        // three are summed into one.
        if (sliced.size > 5) slices.add(Slice("مصروفات أخرى", sliced.drop(5).sumOf { it.second }))

        return FiData(
            from = fr, to = to,
            months = months.map { "%02d/%02d".format(Locale.US, it.monthValue, it.year % 100) },
            monthRevenue = rev, monthExpenses = exp, monthNet = net, monthCash = cashSeries,
            current = FinanceFigures.totals(groups, period), previous = FinanceFigures.totals(groups, prevPeriod),
            cash = pos.cash, cashPrevious = pos1.cash,
            position = pos, expenseSlices = slices,
        )
    }

    /** المقاييس الستة. */
    fun gauges(d: FiData): List<Gauge> {
        val p = d.position
        // Each gauge's value is null when its denominator is zero. The grading lambda maps a value
        // to 2, 1 or 0, and only the debt ratio grades lower values higher.
        return listOf(
            Gauge("نسبة التداول", div(p.currentAssets, p.currentLiabilities), 0.0, 3.0, 2,
                { v -> if (v >= 1.5) 2 else if (v >= 1.0) 1 else 0 },
                "الأصول المتداولة ÷ الالتزامات المتداولة. أفضل من 1.5 مرة."),
            Gauge("السيولة السريعة", div(p.currentAssets - p.inventory, p.currentLiabilities),
                0.0, 2.0, 2,
                { v -> if (v >= 1.0) 2 else if (v >= 0.7) 1 else 0 },
                "(الأصول المتداولة − المخزون) ÷ الالتزامات المتداولة. أفضل من 1 مرة."),
            Gauge("هامش مجمل الربح %", div(d.current.gross, d.current.revenue, 100.0), 0.0, 60.0, 1,
                { v -> if (v >= 25.0) 2 else if (v >= 10.0) 1 else 0 },
                "مجمل الربح ÷ صافي الإيرادات."),
            Gauge("هامش صافي الربح %", div(d.current.net, d.current.revenue, 100.0), -10.0, 30.0, 1,
                { v -> if (v >= 10.0) 2 else if (v >= 0.0) 1 else 0 },
                "صافي الربح ÷ صافي الإيرادات."),
            Gauge("نسبة المديونية %", div(p.liabilities, p.assets, 100.0), 0.0, 100.0, 1,
                { v -> if (v <= 50.0) 2 else if (v <= 70.0) 1 else 0 },
                "إجمالي الالتزامات ÷ إجمالي الأصول. الأقل أفضل."),
            Gauge("العائد على حقوق الملكية %", div(d.current.net, p.equity, 100.0), -10.0, 40.0, 1,
                { v -> if (v >= 15.0) 2 else if (v >= 0.0) 1 else 0 },
                "صافي ربح الفترة ÷ حقوق الملكية."),
        )
    }

    /** دورة التحويل النقدي: أيام التحصيل + أيام المخزون − أيام السداد. null يعني: بيانات ناقصة. */
    class Cycle(val receivable: Double?, val inventory: Double?, val payable: Double?, val cycle: Double?)

    fun cycle(d: FiData): Cycle {
        /**
         * Counts both end dates, e.g. 2024-01-01 to 2024-03-31 gives 91 days, which div uses as
         * the scale for balance ÷ flow.
         */
        val days = (ChronoUnit.DAYS.between(d.from, d.to) + 1).toDouble()
        val r = div(d.position.receivables, d.current.revenue, days)
        val inv = div(d.position.inventory, d.current.cost, days)
        val pay = div(d.position.payables, d.current.cost, days)
        /**
         * The cycle is null only if both receivable and inventory days are null, and a missing
         * figure counts as zero, e.g. 30 + null − 20 = 10.
         */
        val cycle = if (r == null && inv == null) null else (r ?: 0.0) + (inv ?: 0.0) - (pay ?: 0.0)
        return Cycle(r, inv, pay, cycle)
    }

    /** القراءة المترجمة: سطور بلغة بسيطة مع رمز لونها (2 جيد، 1 متوسط، 0 ضعيف). */
    fun reading(d: FiData, gauges: List<Gauge>, cycle: Double?): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        // Revenues below half a unit count as zero. Dividing by the absolute prior revenue keeps
        // the sign of growth matching the direction of change.
        if (kotlin.math.abs(d.previous.revenue) > 0.005) {
            val growth = (d.current.revenue - d.previous.revenue) / kotlin.math.abs(d.previous.revenue) * 100.0
            out.add("الإيرادات ${if (growth >= 0) "نمت" else "انخفضت"} بنسبة ${FinFormat.fixed(kotlin.math.abs(growth), "0.0")}% عن الفترة نفسها من السنة السابقة." to (if (growth >= 0) 2 else 0))
        } else if (kotlin.math.abs(d.current.revenue) > 0.005) {
            out.add("لا توجد إيرادات مسجلة في الفترة المقابلة من السنة السابقة للمقارنة." to 1)
        }
        if (kotlin.math.abs(d.current.revenue) > 0.005) {
            // The margin line is graded 2 from 10% upward, 1 for a smaller non-negative result,
            // and 0 for a loss.
            val m = d.current.net / d.current.revenue * 100.0
            out.add((if (d.current.net >= 0)
                "كل 100 ريال إيرادات تحقق ${FinFormat.fixed(m, "0.0")} ريال صافي ربح."
            else
                "الفترة خاسرة: المصروفات تزيد على الإيرادات بمبلغ ${FinFormat.amount(-d.current.net)}.") to
                (if (d.current.net >= 0) (if (m >= 10.0) 2 else 1) else 0))
        } else out.add("لا توجد إيرادات مرحّلة في هذه الفترة." to 1)
        // Only gauges that have a value and grade 0 produce a warning line that carries the
        // gauge's hint.
        gauges.filter { it.value != null && it.grade(it.value) == 0 }.forEach {
            out.add("${it.title} عند ${it.text()} يحتاج معالجة: ${it.hint}" to 0)
        }
        d.expenseSlices.maxByOrNull { it.value }?.let { top ->
            val total = d.expenseSlices.sumOf { it.value }
            // The share is measured against all slices, including the combined remainder slice.
            if (total > 0) out.add("أكبر بند إنفاق «${top.name}» بنسبة ${FinFormat.fixed(top.value / total * 100.0, "0.0")}% من المصروفات." to 1)
        }
        // A cycle of up to 45 days is graded good, and anything longer is graded 1 with advice.
        cycle?.let { out.add((if (it <= 45.0)
            "المال يعود نقدًا خلال ${FinFormat.fixed(it, "0")} يومًا تقريبًا، وهي دورة جيدة."
        else
            "المال يبقى ${FinFormat.fixed(it, "0")} يومًا قبل أن يعود نقدًا؛ تسريع التحصيل أو تقليل المخزون يحسن السيولة.") to (if (it <= 45.0) 2 else 1)) }
        if (d.cash < 0) out.add("رصيد النقد سالب؛ راجع قيود الصندوق والبنوك." to 0)
        // Lines keep their insertion order, so when many gauges are weak the cycle and
        // negative-cash lines can fall past the seventh entry.
        return out.take(7)
    }
}
