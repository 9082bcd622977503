/*
 * Builds the text and tables of a comprehensive financial report from two inputs: FiData, with
 * totals for the current period and the same period a year earlier, and FrData, with graded ratio
 * results and balance positions. verdict turns an overall score into a label and rank. summary
 * chains revenue, profit, liquidity and leverage sentences. performance and position turn totals
 * into comparative Row lists. The remaining functions filter the graded results into strengths,
 * weaknesses and recommendations. Nothing here keeps state, so the calls can come in any order.
 */
package com.pelbevex.erp.data.finance

import kotlin.math.abs

/**
 * التقرير المالي الشامل.
 */
object FinancialComprehensive {

    /**
     * Descriptive text only; nothing in this object reads it.
     */
    const val methodology =
        "الأرقام مأخوذة من القيود المرحّلة في دفتر اليومية عبر شجرة الحسابات، " +
        "بنفس طريقة قائمة الدخل وقائمة المركز المالي، دون قيود الإقفال. " +
        "أرقام المقارنة للفترة نفسها من السنة السابقة. نسب الدوران والعائد سنوية " +
        "وتستخدم متوسط الرصيد بين أول الفترة وآخرها. نسب التدفقات النقدية " +
        "تقديرية من تغير رأس المال العامل."

    // ── الحكم العام ──

    /** نص الحكم + رتبته (0 ضعيف، 1 مقبول، 2 جيد) */
    fun verdict(score: Double): Pair<String, Int> = when {
        // Boundaries are inclusive: a score of 70 gives rank 2, 69.9 and 40 give rank 1, and 39.9
        // gives rank 0.
        score >= 70 -> "الوضع المالي جيد" to 2
        score >= 40 -> "الوضع المالي مقبول ويحتاج متابعة" to 1
        else -> "الوضع المالي يحتاج معالجة عاجلة" to 0
    }

    /** الملخص التنفيذي: جمل تتابع الإيراد ← الربح ← السيولة ← المديونية */
    fun summary(f: FiData, r: FrData, score: Double): List<String> {
        // Sentences are added in a fixed order: revenue and profit, then liquidity, then leverage,
        // then the closing count.
        val lines = mutableListOf<String>()

        // الإيرادات
        if (abs(f.current.revenue) < 0.005) {
            // Revenue under 0.005 in absolute value counts as none, and then no profit sentence is
            // written at all.
            lines += "لا توجد إيرادات مرحّلة في الفترة ${FinFormat.date(f.from)} — ${FinFormat.date(f.to)}."
        } else {
            var s = "حققت المنشأة خلال الفترة ${FinFormat.date(f.from)} — ${FinFormat.date(f.to)} " +
                "إيرادات صافية ${FinFormat.amount(f.current.revenue)}"
            // The year-on-year change is added only when prior revenue is nonzero, so the change
            // is never taken against a zero base.
            if (abs(f.previous.revenue) > 0.005) {
                s += " بتغير ${FinFormat.change(f.current.revenue, f.previous.revenue)} عن الفترة نفسها من السنة السابقة"
            }
            // The label follows the sign and the amount is printed as its absolute value, so a net
            // of -500 reads as a net loss of 500. The margin still uses the signed net, so it
            // stays negative.
            val label = if (f.current.net >= 0) "صافي ربح" else "صافي خسارة"
            s += "، و$label ${FinFormat.amount(abs(f.current.net))} بهامش " +
                FinFormat.percent(f.current.net, f.current.revenue) + "."
            lines += s
        }

        // السيولة والمديونية من النسب المحسوبة
        r.results.firstOrNull { it.def.name == "نسبة التداول" }?.value?.let { cr ->
            val judge = when (r.results.firstOrNull { it.def.name == "نسبة التداول" }?.grade) {
                // Only a result with this exact name and a non-null value produces a sentence. A
                // null grade, or any grade other than 1 or 2, falls through to the weak wording.
                2 -> "وهي سيولة مريحة."
                1 -> "وهي سيولة مقبولة تحتاج متابعة."
                else -> "وهي سيولة ضعيفة."
            }
            lines += "تغطي الأصول المتداولة الالتزامات المتداولة " + FinFormat.fixed(cr, "0.00") + " مرة، $judge"
        }
        r.results.firstOrNull { it.def.name == "نسبة المديونية" }?.value?.let { dr ->
            val judge = when (r.results.firstOrNull { it.def.name == "نسبة المديونية" }?.grade) {
                2 -> "وهو مستوى آمن."
                1 -> "وهو مستوى يحتاج انتباهًا."
                else -> "وهو اعتماد مرتفع على الديون."
            }
            // The value is printed directly before a percent sign, so 45.3 shows as 45.3%.
            lines += "تمول الديون " + FinFormat.fixed(dr, "0.0") + "% من الأصول، $judge"
        }

        // الخلاصة الإجمالية
        val (_, count, counts) = FinancialRatios.score(r)
        // counts[0], [1] and [2] are the good, follow-up and treatment tallies. The printed score
        // is the score parameter, not the first value that FinancialRatios.score returns.
        lines += "من أصل $count نسبة محسوبة: ${counts[0]} جيدة، و${counts[1]} تحتاج متابعة، " +
            "و${counts[2]} تحتاج معالجة؛ الدرجة العامة ${FinFormat.fixed(score, "0")}%."
        return lines
    }

    // ── جدول ١ : الأداء التشغيلي المقارن ──

    class Row(val cells: List<String>, val bold: Boolean = false)

    /**
     * Shows a dash instead of a share when revenue is effectively zero.
     */
    private fun shareOf(v: Double, rev: Double): String =
        if (abs(rev) < 0.005) "—" else FinFormat.percent(v, rev)

    private fun perf(
        f: FiData, name: String,
        pick: (FinTotals) -> Double,
        bold: Boolean = false, negate: Boolean = false
    ): Row {
        /**
         * negate flips both periods before any cell is built. For example, costs of 300 and 200
         * become -300 and -200, giving a difference of -100.
         */
        val sign = if (negate) -1 else 1
        val cv = pick(f.current) * sign
        val pv = pick(f.previous) * sign
        /**
         * Seven cells in this order: name, current amount, current share of revenue, prior amount,
         * prior share, difference, change.
         */
        return Row(
            listOf(
                name,
                FinFormat.amount(cv), shareOf(cv, f.current.revenue),
                FinFormat.amount(pv), shareOf(pv, f.previous.revenue),
                FinFormat.amount(cv - pv), FinFormat.change(cv, pv)
            ), bold
        )
    }

    /**
     * Rows come in fixed statement order, with subtotals marked bold.
     */
    fun performance(f: FiData): List<Row> = listOf(
        perf(f, "صافي الإيرادات", { it.revenue }, bold = true),
        perf(f, "تكلفة المبيعات", { it.cost }, negate = true),
        perf(f, "مجمل الربح", { it.gross }, bold = true),
        perf(f, "المصروفات التشغيلية", { it.opex }, negate = true),
        perf(f, "الربح التشغيلي", { it.operating }, bold = true),
        perf(f, "إيرادات أخرى", { it.otherRevenue }),
        perf(f, "أعباء وخسائر أخرى", { it.otherExpense }, negate = true),
        perf(f, "صافي الربح (الخسارة)", { it.net }, bold = true)
    )

    // ── جدول ٢ : المركز المالي المقارن ──

    private fun posShare(v: Double, assets: Double): String =
        if (abs(assets) < 0.005) "—" else FinFormat.percent(v, assets)

    /**
     * Each share is taken against the total assets of the same period.
     */
    private fun pos(end: FinPosition, prev: FinPosition?, name: String, pick: (FinPosition) -> Double, bold: Boolean = false): Row {
        val cv = pick(end)
        // When there is no prior position, pv is 0.0 but is never shown, because all three prior
        // cells become dashes.
        val pv = prev?.let(pick) ?: 0.0
        return Row(
            listOf(
                name,
                FinFormat.amount(cv), posShare(cv, end.assets),
                if (prev == null) "—" else FinFormat.amount(pv),
                if (prev == null) "—" else posShare(pv, prev.assets),
                if (prev == null) "—" else FinFormat.change(cv, pv)
            ), bold
        )
    }

    /**
     * previousEnd may be null, which blanks the comparison columns of every row.
     */
    fun position(r: FrData): List<Row> {
        val c = r.current.end
        val p = r.current.previousEnd
        return listOf(
            pos(c, p, "النقد في الصندوق والبنوك", { it.cash }),
            pos(c, p, "الذمم المدينة (العملاء)", { it.receivables }),
            pos(c, p, "المخزون", { it.inventory }),
            pos(c, p, "الأصول المتداولة", { it.currentAssets }, bold = true),
            pos(c, p, "الأصول غير المتداولة", { it.nonCurrentAssets }, bold = true),
            pos(c, p, "إجمالي الأصول", { it.assets }, bold = true),
            pos(c, p, "الذمم الدائنة (الموردون)", { it.payables }),
            pos(c, p, "الالتزامات المتداولة", { it.currentLiabilities }, bold = true),
            pos(c, p, "الالتزامات غير المتداولة", { it.nonCurrentLiabilities }, bold = true),
            pos(c, p, "إجمالي الالتزامات", { it.liabilities }, bold = true),
            pos(c, p, "حقوق الملكية (مع الربح غير المقفل)", { it.equity }, bold = true),
            pos(c, p, "رأس المال العامل", { it.workingCapital }, bold = true)
        )
    }

    // ── قسم ٣ : جوانب القوة ──

    fun strengths(r: FrData): List<Pair<String, String>> =
        r.results.filter { it.grade == 2 && it.def.unit != "ر.س" }
            .map { "${it.def.name}: ${FinancialRatios.format(it.def, it.value)}" to it.def.purpose }
            .take(8)

    // ── قسم ٤ : جوانب الضعف ──

    fun weaknesses(r: FrData): List<Pair<String, String>> =
        r.results.filter { it.grade == 0 }
            .map { "${it.def.name}: ${FinancialRatios.format(it.def, it.value)}" to FinancialRatios.reading(it) }
            .take(8)

    // ── قسم ٥ : التوصيات ──

    fun recommendations(r: FrData): List<Triple<String, String, Int>> {
        // This list breaks ties within a grade. A group missing from it gets index -1, so it sorts
        // ahead of every listed group.
        val groupRank = listOf("liquidity", "profitability", "leverage", "cashflow", "activity", "growth")
        // Keeps grades 0 and 1 that have non-empty reading text, excluding the ر.س unit. Grade 0
        // sorts first. distinctBy keeps the first result for each repeated reading, and take(8)
        // applies after that step. The filter guarantees that grade is non-null where the map
        // reads it.
        return r.results
            .filter { (it.grade == 0 || it.grade == 1) && FinancialRatios.reading(it).isNotEmpty() && it.def.unit != "ر.س" }
            .sortedWith(compareBy({ it.grade }, { groupRank.indexOf(it.def.group) }))
            .map { Triple(FinancialRatios.reading(it), it.def.name, it.grade!!) }
            .distinctBy { it.first }
            .take(8)
    }
}
