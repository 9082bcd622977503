/*
 * Turns a NativeErpSnapshot into Arabic follow-up questions and a severity-ranked list of
 * financial issues by running a set of detectors over the snapshot. collectIssues calls each
 * detector once and, when a detector returns something, wraps it in an Issue with an id, severity,
 * title, detail text and a suggested question. dynamicSuggestions reruns several of the same
 * detectors on its own, so the two paths share no state and each call re-scans the snapshot. Some
 * thresholds differ between the two paths, so a suggestion can appear without a matching issue.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.util.Locale

object PelbevexFinancialWatchdogEngine {
    /**
     * The rank drives the final sort in collectIssues, where higher ranks come first, so URGENT
     * (3) issues lead and REVIEW (1) issues trail.
     */
    private enum class Severity(val rank: Int, val label: String) { URGENT(3, "عاجل"), ALERT(2, "تنبيه"), REVIEW(1, "مراجعة") }

    /**
     * Always returns the three base questions first and appends detector-driven ones after them in
     * a fixed order; distinct() keeps the first occurrence of any repeated text.
     */
    fun dynamicSuggestions(snapshot: NativeErpSnapshot): List<String> {
        val suggestions = mutableListOf(
            "ما أخطر مشكلة مالية الآن؟",
            "هل الحسابات جاهزة للإقفال؟",
            "لماذا ظهر هذا الرقم؟"
        )
        if (duplicateCandidates(snapshot).isNotEmpty() || unusualInvoices(snapshot).isNotEmpty()) {
            suggestions.add("ما الفواتير غير الطبيعية؟")
        }
        if (
            snapshot.journalEntries.any { !it.isBalanced } ||
            journalIntegrityIssues(snapshot).isNotEmpty()
        ) {
            suggestions.add("ما القيود التي تحتاج مراجعة؟")
        }
        if (overdueSales(snapshot).isNotEmpty()) {
            suggestions.add("من العملاء المتأخرون عن السداد؟")
        }
        // The -0.0001 tolerance ignores tiny negative quantities from floating-point rounding, and
        // only products with trackInventory set are counted.
        if (snapshot.products.any { it.trackInventory && it.quantity < -0.0001 }) {
            suggestions.add("لماذا يوجد مخزون سالب؟")
        }
        if (supplierPurchaseSpikes(snapshot).isNotEmpty()) {
            suggestions.add("أي مورد ارتفعت مشترياته بصورة مفاجئة؟")
        }
        val expense = expenseTrend(snapshot)
        // The third component is the percentage rise, printed with a "%" sign in collectIssues, so
        // a month at 126 against 100 gives about 26 and triggers the question, while exactly 25
        // does not.
        if (expense != null && expense.third > 25.0) {
            suggestions.add("لماذا ارتفعت المصروفات هذا الشهر؟")
        }
        val margin = marginTrend(snapshot)
        // The suggestion only needs positive current sales (first) and a margin drop of more than
        // five points. For example, a fourth of 30 and a third of 24 qualifies, because 24 < 25.
        if (margin != null && margin.first > 0 && margin.third < margin.fourth - 5.0) {
            suggestions.add("لماذا انخفض هامش الربح رغم ارتفاع المبيعات؟")
        }
        return suggestions.distinct()
    }

    private fun collectIssues(snapshot: NativeErpSnapshot): List<Issue> {
        val issues = mutableListOf<Issue>()
        // The dashboard is used only for its trialDifference in the balance check below.
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val duplicates = duplicateCandidates(snapshot)
        if (duplicates.isNotEmpty()) {
            issues += Issue(
                "invoice-duplicate", Severity.ALERT, "فواتير مرشحة للتكرار",
                "${duplicates.size} مجموعة متطابقة البصمة تحتاج مراجعة",
                "ما الفواتير غير الطبيعية؟"
            )
        }
        val unusualInvoices = unusualInvoices(snapshot)
        if (unusualInvoices.isNotEmpty()) {
            issues += Issue(
                "invoice-unusual", Severity.REVIEW, "قيم فواتير غير معتادة",
                "${unusualInvoices.size} فاتورة أعلى من 3× وسيط نوعها في العينة",
                "اعرض الفواتير غير الطبيعية"
            )
        }
        val unbalanced = snapshot.journalEntries.filterNot { it.isBalanced }
        // The check fires on any unbalanced entry, or on a trial difference above 0.01 even when
        // every entry is balanced; a difference of 0.01 or less on its own is tolerated.
        if (unbalanced.isNotEmpty() || dashboard.trialDifference > 0.01) {
            issues += Issue(
                "journal-unbalanced", Severity.URGENT, "عدم اتزان محاسبي",
                "${unbalanced.size} قيد غير متزن، وفرق ميزان ${money(dashboard.trialDifference)} ر.س",
                "ما القيود التي تحتاج مراجعة؟"
            )
        }
        val journalIntegrityIssues = journalIntegrityIssues(snapshot)
        if (journalIntegrityIssues.isNotEmpty()) {
            issues += Issue(
                "journal-integrity", Severity.ALERT, "سلامة بيانات القيود",
                "${journalIntegrityIssues.size} ملاحظة في رقم/تاريخ/سطور/حساب القيد",
                "راجع القيود المحاسبية"
            )
        }
        val overdue = overdueSales(snapshot)
        if (overdue.isNotEmpty()) {
            val amount = overdue.sumOf { it.amount }
            issues += Issue(
                "overdue-ar", Severity.ALERT, "ذمم عملاء متأخرة",
                "${money(amount)} ر.س عبر ${overdue.size} فاتورة",
                "من العملاء المتأخرون عن السداد؟"
            )
        }
        val supplierSpikeIssues = supplierPurchaseSpikes(snapshot)
        if (supplierSpikeIssues.isNotEmpty()) {
            issues += Issue(
                "supplier-spike", Severity.REVIEW, "ارتفاع مفاجئ في مشتريات مورد", supplierSpikeIssues.first(),
                "أي مورد ارتفعت مشترياته بصورة مفاجئة؟"
            )
        }
        val negativeStock = snapshot.products.filter { it.trackInventory && it.quantity < -0.0001 }
        if (negativeStock.isNotEmpty()) {
            issues += Issue(
                "negative-stock", Severity.URGENT, "مخزون سالب",
                "${negativeStock.size} صنف؛ مثال ${negativeStock.first().arabicName.ifBlank { negativeStock.first().code }} = ${qty(negativeStock.first().quantity)}",
                "لماذا يوجد مخزون سالب؟"
            )
        }
        val expense = expenseTrend(snapshot)
        if (expense != null && expense.third > 25.0) {
            issues += Issue(
                "expense-spike", Severity.ALERT, "ارتفاع المصروفات",
                "هذا الشهر ${money(expense.first)} مقابل ${money(expense.second)} ر.س (+${one(expense.third)}%)",
                "لماذا ارتفعت المصروفات هذا الشهر؟"
            )
        }
        val margin = marginTrend(snapshot)
        // Unlike the suggestion path, sales must grow by more than 5%. With a second of 10,000,
        // first must exceed 10,500 before the margin drop is reported.
        if (margin != null && margin.first > margin.second * 1.05 && margin.third < margin.fourth - 5.0) {
            issues += Issue(
                "margin-drop", Severity.ALERT, "انخفاض هامش تشغيلي رغم نمو المبيعات",
                "المبيعات ارتفعت بينما الهامش التقديري هبط من ${one(margin.fourth)}% إلى ${one(margin.third)}%؛ " +
                    "التكلفة مستخدمة من بطاقة الصنف الحالية",
                "لماذا انخفض هامش الربح رغم ارتفاع المبيعات؟"
            )
        }
        val cashRisk = upcomingCashRisk(snapshot)
        if (cashRisk != null) {
            issues += Issue(
                "cash-risk", Severity.URGENT, "ضغط سيولة قادم", cashRisk,
                "هل سأواجه عجزًا نقديًا خلال 30 يومًا؟"
            )
        }
        val invoiceIntegrityIssues = invoiceIntegrityIssues(snapshot)
        if (invoiceIntegrityIssues.isNotEmpty()) {
            issues += Issue(
                "invoice-integrity", Severity.ALERT, "سلامة بيانات الفواتير",
                "${invoiceIntegrityIssues.size} ملاحظة تحتاج تصحيحًا قبل الإقفال",
                "هل الحسابات جاهزة للإقفال؟"
            )
        }
        // Only the first account spike is reported.
        accountUsageSpikes(snapshot).firstOrNull()?.let { detail ->
            issues += Issue(
                "account-spike", Severity.REVIEW, "حركة حساب غير معتادة",
                detail, "ما القيود التي تحتاج مراجعة؟"
            )
        }
        // The id tie-breaker keeps the order stable within a severity, e.g. cash-risk,
        // journal-unbalanced and negative-stock for the URGENT issues.
        return issues.sortedWith(compareByDescending<Issue> { it.severity.rank }.thenBy { it.id })
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the device locale, so the same party always
     * normalizes to the same key.
     */
    private fun normalizeParty(value: String): String = value.trim().lowercase(Locale.ROOT)

    // Fingerprint of a sales invoice: date, party, rounded total and its lines in a stable order.
    private fun salesKey(invoice: SalesInvoice): String {
        // Sorting on code plus name makes the key independent of the order the lines were entered
        // in, and each line's quantity and tax-inclusive total pass through round2.
        val lines = invoice.lines.sortedBy { "${it.productCode}${it.productName}" }
            .joinToString("|") { "${it.productCode}:${round2(it.quantity)}:${round2(it.lineTotal + it.lineTax)}" }
        // Only the first ten characters of the date are kept, and the customer name is used as the
        // party when the customer code is blank.
        return "${invoice.invoiceDate.take(10)}|${normalizeParty(invoice.customerCode.ifBlank { invoice.customerName })}|${round2(invoice.total)}|$lines"
    }
}
