/*
 * Derives financial-statement figures from a tree of LedgerNode accounts, always starting from the
 * root list and reaching descendants through walk. index turns that walk into a lookup by code.
 * incomeGroups classifies the groups under the revenue and expense roots once. totals applies that
 * classification to any period's tree by matching codes, so a group absent from a period adds
 * zero. position combines per-base sums of own balances with root closing balances and net profit.
 */
package com.pelbevex.erp.data.finance

/**
 * أرقام مجمّعة من شجرة الحسابات: فهرس، ومجموعات قائمة الدخل ومجاميعها، وصافي
 * الربح، والمركز المالي.
 */
object FinanceFigures {

    /**
     * Lazy pre-order traversal: a parent is yielded before its children, so root 1 with child 11
     * yields 1, then 11.
     */
    fun walk(nodes: List<LedgerNode>): Sequence<LedgerNode> = sequence {
        for (n in nodes) { yield(n); yieldAll(walk(n.children)) }
    }

    /**
     * If two nodes share a code, associateBy keeps the last one visited.
     */
    fun index(roots: List<LedgerNode>): Map<String, LedgerNode> =
        walk(roots).associateBy { it.code }

    /** كلّ الرموز تحت قواعد الكود الأساسيّة. */
    fun codesUnder(roots: List<LedgerNode>, vararg baseCodes: String): Set<String> {
        val out = HashSet<String>()
        // A matching node adds itself and its whole subtree, and the set drops codes reached twice
        // when one matching node sits under another.
        walk(roots).filter { it.baseCode in baseCodes }
            .forEach { walk(listOf(it)).forEach { n -> out.add(n.code) } }
        return out
    }

    private fun nameHas(n: LedgerNode, vararg words: String) =
        words.any { n.name.contains(it) }

    /**
     * مجموعات قائمة الدخل: الإيرادات من الجذور (4) والمصروفات من (5) و(6)،
     * تُفرَز بقواعد الكود وبالأسماء.
     */
    fun incomeGroups(roots: List<LedgerNode>): IncomeGroupSet {
        val top = roots.filter { it.level == 1 }
        // Only level-1 roots whose code starts with the digit count; a root with children is
        // replaced by its children, a childless root stands as its own group.
        val rev = groupsOf(top, '4')
        // الإيرادات التشغيليّة بكودها (4100) أو بالاسم، وإلا الإيرادات كلّها.
        val operating = rev.filter {
            it.baseCode == "4100" || nameHas(it, "العمليات", "المبيعات", "النشاط")
        }.ifEmpty { rev }
        // Empty when the fallback made all revenue operating.
        val otherRevenue = rev - operating.toSet()
        val exp = groupsOf(top, '5') + groupsOf(top, '6')
        val costOfSales = exp.filter {
            it.baseCode == "5400" || it.baseCode == "5500" || nameHas(it, "تكلفة", "مشتريات", "الإنتاج")
        }
        val afterCost = exp - costOfSales.toSet()
        val opEx = afterCost.filter {
            it.baseCode == "5300" || nameHas(it, "خسائر", "أعباء", "الأعباء")
        }
        // Cost of sales is removed before the opEx filter, so a group matching both lands only in
        // costOfSales; this holds the rest.
        val depreciation = exp - costOfSales.toSet() - opEx.toSet()
        return IncomeGroupSet(operating, otherRevenue, costOfSales, depreciation, opEx)
    }

    private fun groupsOf(top: List<LedgerNode>, type: Char): List<LedgerNode> =
        top.filter { it.code.startsWith(type) }
            .flatMap { if (it.hasChildren) it.children else listOf(it) }

    /** أرقام مجموعات قائمة الدخل لفترة. */
    fun totals(groups: IncomeGroupSet, period: List<LedgerNode>): FinTotals {
        val idx = index(period)
        // Uses aggregated movements, not closing: revenue is credit minus debit (credit 500, debit
        // 120 gives 380), expenses the reverse.
        fun sum(set: List<LedgerNode>, revenue: Boolean) = set.sumOf { g ->
            idx[g.code]?.let { if (revenue) it.credit - it.debit else it.debit - it.credit } ?: 0.0
        }
        return FinTotals(
            sum(groups.operatingRevenue, true),
            sum(groups.otherRevenue, true),
            sum(groups.costOfSales, false),
            sum(groups.operatingExpenses, false),
            sum(groups.otherExpenses, false),
        )
    }

    /** صافي الربح (الخسارة) للفترة — فرق الجذور (٤..٦) موجَّباً كان أو سالباً. */
    fun profit(roots: List<LedgerNode>): Double =
        -roots.filter { it.level == 1 && it.code.firstOrNull() in setOf('4', '5', '6') }
            .sumOf { it.closing }

    /** المركز المالي لفترة، من الأرصدة المباشرة للحسابات تحت كلّ قاعدة ومن أرصدة الجذور. */
    fun position(roots: List<LedgerNode>): FinPosition {
        val idx = index(roots)
        val top = roots.filter { it.level == 1 }
        // Sums ownClosing so each account counts once; summing aggregated balances would count
        // parents and children twice. Credit-side figures are negated to read positive.
        fun bal(bases: Array<String>, credit: Boolean): Double =
            codesUnder(roots, *FinanceBook.postedCodes(*bases)).sumOf { c ->
                idx[c]?.ownClosing?.let { if (credit) -it else it } ?: 0.0
            }
        // The last three come from root closings, with liabilities and equity negated; profit
        // negates roots 4–6, so revenue closing −1000 and expenses 700 give 300.
        return FinPosition(
            bal(arrayOf("1110", "1120"), false),
            bal(arrayOf("1130"), false),
            bal(arrayOf("1140"), false),
            bal(arrayOf("2120"), true),
            bal(arrayOf("1100"), false),
            bal(arrayOf("2100"), true),
            bal(arrayOf("1200"), false),
            bal(arrayOf("2200"), true),
            rootTotal(top, '1'),
            -rootTotal(top, '2'),
            -rootTotal(top, '3') + profit(roots),
        )
    }

    private fun rootTotal(top: List<LedgerNode>, type: Char): Double =
        top.filter { it.code.startsWith(type) }.sumOf { it.closing }
}
