/*
 * Merges journal lines from a snapshot into one flat list of dated postings and answers report
 * queries over that list. The constructor is private, so of is the only way to build a book. It
 * flags closing journals, may remap legacy codes, and drops journals without a parseable date.
 * tree splits the postings into opening and period movement per account, then rolls the totals up
 * the parent chain through roll. monthlyTotals buckets the non-closing postings by calendar month.
 */
package com.pelbevex.erp.data.finance

import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.YearMonth

/**
 * دفتر محاسبي واحد للتقارير: يوحّد المصدرين اللذين يسجّل فيهما التطبيق —
 *  • قيود يومية فعلية بأرقام حسابات شجرة الويندوز (1110…).
 *  • حركات الإلكترونيك الموروثة/المشتقة (مبيعات 4000، مشتريات 5000…) بأرقام
 *    شجرة إلكترونيك — يتم ترحيلها عبر خريطة [LEGACY_TO_WINDOWS].
 * المرجع الحقيقي هو الحساب نفسه (عند وجود تطابق يتم الدمج عليه بدون تكرار):
 * مبيعات الفترة = رصيد 4110 الحركي فيها، و«أول الفترة» = حركة ما قبل بدايتها.
 * قيود الإقفال تُعلَّم ويمكن استبعادها من التقارير.
 */
class FinanceBook private constructor(
    private val accounts: List<ChartAccount>,
    private val postings: List<Posting>,
) {
    /** أقدم حركة في الدفتر — لتحديد الفترة الافتراضية. */
    val firstDate: LocalDate? = postings.minOfOrNull { it.date }

    /**
     * شجرة محاسبية حقيقية: كل حساب عنده صفه الحركي المباشر + مجاميع أبنائه
     * الصافية (حساب بصفره وأبنائه بحركة تظهر كمجموعة بمجاميع لا بلا أرقام).
     * تشمل كل حسابات الدليل (بأرصدتها) + أي حساب يظهر في الحركات.
     */
    fun tree(
        from: LocalDate?, to: LocalDate,
        excludeClosing: Boolean = false,
    ): List<LedgerNode> {
        // Chart accounts are inserted first, then codes first seen in postings. Children keep this
        // order; only the roots are re-sorted.
        val byCode = LinkedHashMap<String, LedgerNode>()
        accounts.forEach { a ->
            val parent = a.parentCode?.takeIf { it.isNotBlank() && it != a.code }
            // When the chart holds duplicate codes, the first account wins.
            byCode.putIfAbsent(a.code, LedgerNode(a.code, a.arabicName, parent))
        }
        for (p in postings) {
            // Postings after to are ignored. When from is null, everything up to to counts as
            // period movement.
            if (p.date.isAfter(to)) continue
            // الإقفال السنوي (إيرادات/مصروفات ← صافي الربح) يصفّر قائمة الدخل:
            // في قوائم الفترات يُستبعد
            if (excludeClosing && p.closing) continue
            val node = byCode[p.code] ?: run {
                // حساب ظهر في الحركات ولا يكون في الدليل: مكانه النظري بالترميز
                val n = LedgerNode(p.code, p.name.ifBlank { "حساب ${p.code}" }, inferParent(p.code, byCode))
                byCode[p.code] = n
                n
            }
            // A posting dated before from with debit 100 and credit 30 adds 70 to ownOpening. The
            // same posting inside the period instead adds 100 to ownDebit and 30 to ownCredit.
            if (from != null && p.date.isBefore(from)) node.ownOpening += p.debit - p.credit
            else { node.ownDebit += p.debit; node.ownCredit += p.credit }
        }
        // علاقات الأب/الابن كما هي في الشجرة: حساب بلا أب أو أبوه
        // غير موجود في الدليل = جذر
        val roots = ArrayList<LedgerNode>()
        for (n in byCode.values) {
            val p = n.parentCode?.let { byCode[it] }
            // A parent code that names no node makes the account a root instead of dropping it.
            if (p == null || p === n) roots.add(n) else p.children.add(n)
        }
        for (r in roots) roll(r, 1, 0)
        // الجذور مرتبة حسب الكود؛ الحارس في roll يقطع أي حلقة
        return roots.sortedBy { it.code }
    }

    /**
     * Starts each node from its own figures, then adds every child's already-rolled totals. Past
     * depth 12 the node keeps only its own figures, and its children are left unrolled.
     */
    private fun roll(n: LedgerNode, level: Int, guard: Int) {
        n.level = level
        n.opening = n.ownOpening; n.debit = n.ownDebit; n.credit = n.ownCredit
        if (guard > 12) return
        for (c in n.children) {
            roll(c, level + 1, guard + 1)
            n.opening += c.opening; n.debit += c.debit; n.credit += c.credit
        }
    }

    /**
     * Tries, in order, the part before a dash, then each shorter prefix and its four-character
     * zero-padded form, then the first character plus 000. For example, for 1234 with only 12
     * present, 123 and 1230 miss and 12 is returned.
     */
    private fun inferParent(code: String, byCode: Map<String, LedgerNode>): String? {
        val prefix = code.substringBefore('-')
        if (prefix != code && byCode.containsKey(prefix)) return prefix
        var probe = code.dropLast(1)
        while (probe.isNotEmpty()) {
            if (byCode.containsKey(probe)) return probe
            // The comparison with code stops a padded prefix from matching the account itself.
            probe.padEnd(4, '0').let { if (it != code && byCode.containsKey(it)) return it }
            probe = probe.dropLast(1)
        }
        val root = code.take(1) + "000"
        // Returns null when no candidate exists, which leaves the account as a root.
        return if (root != code && byCode.containsKey(root)) root else null
    }

    /**
     * مجاميع المدين/الدائن الشهرية لكل حساب ضمن الفترة، بدون قيود الإقفال.
     */
    fun monthlyTotals(from: LocalDate, to: LocalDate): Map<YearMonth, Map<String, Pair<Double, Double>>> {
        // Both from and to are inclusive. Months without postings have no entry, and each pair
        // holds debit first, then credit.
        val byMonth = HashMap<YearMonth, MutableMap<String, Pair<Double, Double>>>()
        for (p in postings) {
            // Closing entries are always excluded here, unlike tree, where excluding them is
            // optional.
            if (p.closing || p.date.isBefore(from) || p.date.isAfter(to)) continue
            val m = byMonth.getOrPut(YearMonth.from(p.date)) { HashMap() }
            val cur = m[p.code] ?: (0.0 to 0.0)
            m[p.code] = (cur.first + p.debit) to (cur.second + p.credit)
        }
        return byMonth
    }

    private class Posting(
        val date: LocalDate,
        val code: String,
        val name: String,
        val debit: Double,
        val credit: Double,
        /** قيد إقفال سنوي (إيرادات/مصروفات ← صافي الربح) — يُعلَّق في قوائم الفترات. */
        val closing: Boolean,
    )

    companion object {
        // ترحيل حركات الإلكترونيك (الكود القديم) إلى حساب شجرة الويندوز الحقيقي
        // — يضمن أن الإضافات على الإلكترونيك تدخل في تقارير الويندوز.
        private val LEGACY_TO_WINDOWS = mapOf(
            "1010" to "1110",   // صندوق
            "1020" to "1130",
            "1100" to "1140",   // مخزون
            "2010" to "2120",   // هيئة الزكاة
            "2030" to "2110",   // حسابات دائنة
            "2031" to "1150",
            "4000" to "4110",   // مبيعات محلية
            "5000" to "5410",   // مشتريات محلية
            "5990" to "5300",   // فرق أسعار = مصروف أخرى
        )

        // الكود القديم وما يقابله في الدليل القياسي: حساب دوره في AccountRole بالاسم نفسه، والصندوق
        // (1010) مجموعة النقدية 1101 كلها (الخزينة الرئيسية، الصندوق، الحساب الجاري، البنك) كما يجمعها الأستاذ.
        private val LEGACY_STANDARD = mapOf(
            "1010" to listOf("1101"),
            "1020" to listOf(AccountRole.RECEIVABLE.code),
            "1100" to listOf(AccountRole.INVENTORY.code),
            "2010" to listOf(AccountRole.PAYABLE.code),
            "2030" to listOf(AccountRole.VAT_OUT.code),
            "2031" to listOf(AccountRole.VAT_IN.code),
            "4000" to listOf(AccountRole.SALES.code),
            "5000" to listOf(AccountRole.COGS.code),
            "5990" to listOf(AccountRole.ADJUSTMENTS.code),
        )

        /**
         * رموز ويندوز [windows] ومعها ما يُرحَّل إليها عبر [LEGACY_TO_WINDOWS] (الكود القديم وما يقابله
         * في الدليل القياسي)، فتُقرأ الأرقام حيث رُحّلت فعلاً. رمز مجموعة (1100) يشمل ما تحته (1110…1150).
         */
        fun postedCodes(vararg windows: String): Array<String> {
            val legacy = LEGACY_TO_WINDOWS.filterValues { w -> windows.any { w.startsWith(it.trimEnd('0')) } }.keys
            return (windows.toList() + legacy + legacy.flatMap { LEGACY_STANDARD[it].orEmpty() }).distinct().toTypedArray()
        }

        fun of(snapshot: NativeErpSnapshot): FinanceBook {
            val accounts = AccountingProjection.accounts(snapshot)
            // Remapping is enabled only when the chart contains 1110 or a 1110- sub-code.
            val windowsChart = accounts.any { it.code == "1110" || it.code.startsWith("1110-") }
            val postings = ArrayList<Posting>()
            for (je in AccountingProjection.effectiveJournals(snapshot)) {
                // A journal whose date cannot be parsed is skipped together with all its lines.
                val d = parseDate(je.entryDate) ?: continue
                val closing = je.sourceModule.contains("Closing", ignoreCase = true) ||
                    je.sourceModule.contains("إقفال") || je.description.contains("قيد إقفال") ||
                    je.referenceNo.startsWith("CLOSE-", ignoreCase = true)
                // ترحيل المشتقات (إلكترونيك → أكواد ويندوز) يكون فقط حيث الويندوز
                // هو الدليل المعروض؛ وإلا تبقى الأكواد كما اعتمدها الإلكترونيك
                val mapLegacy = windowsChart && je.sourceModule.startsWith("Derived/")
                for (l in je.lines) {
                    // Lines without an account code are dropped.
                    if (l.accountCode.isBlank()) continue
                    // Codes without a map entry pass through unchanged. A derived line on 4000
                    // posts to 4110, so it merges with journals already recorded on that account.
                    val code = if (mapLegacy) LEGACY_TO_WINDOWS[l.accountCode] ?: l.accountCode else l.accountCode
                    postings.add(Posting(d, code, l.accountName, l.debit, l.credit, closing))
                }
            }
            return FinanceBook(accounts, postings)
        }

        /**
         * Reads only the first ten characters after trimming, so a trailing time part is ignored.
         * Unparseable text yields null instead of throwing.
         */
        fun parseDate(text: String): LocalDate? =
            runCatching { LocalDate.parse(text.trim().take(10)) }.getOrNull()
    }
}
