/*
 * Turns a local ERP snapshot into four read-only Arabic review reports, and each one is built the
 * same way. Helper checks produce lists of findings, and a buildString block renders a capped
 * number of them as text lines. The trimmed text is then wrapped in an PelbevexAnalysisReport with
 * fixed source tags and follow-up suggestions. Each function reads only its snapshot argument and
 * keeps no state, so they can be called in any order.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.SalesInvoice
import java.util.Locale
import com.pelbevex.erp.data.model.PurchaseInvoice
import kotlin.math.max
import com.pelbevex.erp.data.AccountingProjection
import java.time.LocalDate
import java.time.YearMonth
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.Product

/**
 * A supplier is flagged when this month's total is at least this multiple of last month's; for
 * example, 1000 last month and 1500 now is flagged as +50%.
 */
private const val SUPPLIER_SPIKE_WARN_RATIO = 1.5

// Builds the financial watchdog, invoice anomaly, journal review and overdue receivables reports
// from a local ERP snapshot.
object PelbevexFinancialWatchdogEngine {
    /**
     * Prints at most ten issues, in the order collectIssues returns them. With 14 issues, rows 1
     * to 10 are numbered and one extra line reports the 4 left over. With none, it prints two
     * all-clear lines instead.
     */
    fun financialWatchdog(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val issues = collectIssues(snapshot)
        val reply = buildString {
            appendLine("المراقب المالي والمحاسبي المحلي:")
            if (issues.isEmpty()) {
                appendLine("• لا تظهر إشارة عالية المخاطر وفق قواعد Stage914 والبيانات المحلية الحالية.")
                appendLine("• هذا لا يغني عن المراجعة المحاسبية المهنية أو المطابقة البنكية/الضريبية.")
            } else {
                appendLine("• تم رصد ${issues.size} ملاحظة تحتاج انتباهًا، مرتبة حسب الأولوية:")
                issues.take(10).forEachIndexed { index, issue -> appendLine("${index + 1}. [${issue.severity.label}] ${issue.title}: ${issue.evidence}") }
                if (issues.size > 10) appendLine("• توجد ${issues.size - 10} ملاحظات إضافية؛ اطلب نوع الفحص المطلوب لعرضها.")
            }
            appendLine("النتائج إشارات مراجعة فقط؛ لا يتم تعديل أو اعتماد أو إقفال أي سجل تلقائيًا.")
        }.trim()
        // Unlike the other reports, the suggestions here come from dynamicSuggestions, so they
        // depend on the snapshot; they are capped at the first five.
        return PelbevexAnalysisReport(reply, listOf("erp-local-cache", "financial-watchdog-stage914", "accounting-projection", "anomaly-rules"), dynamicSuggestions(snapshot).take(5))
    }

    /**
     * Runs three independent checks and renders each as its own section. The duplicate and unusual
     * sections each print either an all-clear line or up to eight numbered rows. Integrity issues
     * print only when present, with no all-clear line of their own.
     */
    fun invoiceAnomalies(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val duplicates = duplicateCandidates(snapshot)
        val unusual = unusualInvoices(snapshot)
        val integrity = invoiceIntegrityIssues(snapshot)
        val reply = buildString {
            appendLine("فحص الفواتير غير الطبيعية:")
            if (duplicates.isEmpty()) appendLine("• لا توجد مجموعات تكرار مرشحة وفق بصمة التاريخ + الطرف + الإجمالي + تفاصيل السطور.")
            else {
                appendLine("مرشحو التكرار (تحتاج مراجعة يدوية):")
                // Each duplicate group becomes a single row, with all of its invoice numbers
                // joined by commas and the shared total formatted by money().
                duplicates.take(8).forEachIndexed { index, group -> appendLine("${index + 1}. ${group.kind} — ${group.party} — ${group.date} — ${group.total.let(::money)} ر.س — ${group.invoiceNos.joinToString(", ")}.") }
            }
            if (unusual.isEmpty()) appendLine("• لا توجد فاتورة تتجاوز 3× وسيط نوعها ضمن العينة الكافية الحالية.")
            else {
                appendLine("قيم غير معتادة مقارنة بالوسيط (إشارة فقط):")
                // A blank invoice number is shown as a dash so the row keeps the same layout.
                unusual.take(8).forEachIndexed { index, item -> appendLine("${index + 1}. ${item.kind} ${item.invoiceNo.ifBlank { "—" }} — ${item.party} — ${item.total.let(::money)} ر.س، والوسيط ${item.median.let(::money)} ر.س.") }
            }
            if (integrity.isNotEmpty()) {
                appendLine("سلامة بيانات الفواتير:")
                integrity.take(8).forEach { appendLine("• $it") }
            }
            appendLine("لا تُحذف أو تُعدّل أي فاتورة تلقائيًا بناءً على هذه الإشارات.")
        }.trim()
        return PelbevexAnalysisReport(reply, listOf("invoice-anomaly-watch-stage914", "duplicate-fingerprint", "robust-median-check"), listOf("هل الحسابات جاهزة للإقفال؟", "ما القيود التي تحتاج مراجعة؟", "ما أخطر مشكلة مالية الآن؟"))
    }

    /**
     * Unbalanced entries are found directly from each entry's isBalanced flag, not through a
     * helper, and every entry in the snapshot is checked.
     */
    fun journalReview(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val unbalanced = snapshot.journalEntries.filterNot { it.isBalanced() }
        val integrity = journalIntegrityIssues(snapshot)
        val spikes = accountUsageSpikes(snapshot)
        val reply = buildString {
            appendLine("مراجعة القيود المحاسبية:")
            appendLine("• القيود الفعلية ${snapshot.journalEntries.size}؛ غير المتزنة ${unbalanced.size}.")
            // Only the first twelve unbalanced entry numbers are listed, although the count line
            // above reports the full number.
            if (unbalanced.isNotEmpty()) appendLine("• أرقام غير المتزنة: ${unbalanced.take(12).joinToString(", ") { it.entryNo.ifBlank { "بلا رقم" } }}.")
            if (integrity.isNotEmpty()) {
                appendLine("مشكلات سلامة البيانات:")
                integrity.take(8).forEach { appendLine("• $it") }
            }
            if (spikes.isNotEmpty()) {
                appendLine("حركة حسابات غير معتادة هذا الشهر مقابل متوسط الأشهر الثلاثة السابقة:")
                spikes.take(8).forEach { appendLine("• $it") }
            }
            // The all-clear line appears only when all three checks come back empty.
            if (unbalanced.isEmpty() && integrity.isEmpty() && spikes.isEmpty()) appendLine("• لا تظهر من القواعد الحالية مشكلة قيود عالية الأولوية.")
            appendLine("لا يتم ترحيل أو تعديل أي قيد من هذه المراجعة.")
        }.trim()
        return PelbevexAnalysisReport(reply, listOf("journal-review-stage914", "trial-balance-check", "account-usage-trend"), listOf("هل الحسابات جاهزة للإقفال؟", "لماذا ظهر هذا الرقم؟", "اعرض الفواتير غير الطبيعية"))
    }

    fun overdueReceivables(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val rows = overdueSales(snapshot)
        // The total sums every overdue row, but only twelve rows are printed. With 15 rows, the
        // total covers all 15 while the list shows 12.
        val total = rows.sumOf { it.amount }
        val reply = buildString {
            appendLine("الذمم المتأخرة عن السداد:")
            if (rows.isEmpty()) appendLine("• لا توجد ذمم مبيعات متأخرة وفق تواريخ الاستحقاق الصريحة أو افتراض 30 يومًا للسجلات القديمة.")
            else {
                appendLine("• إجمالي المتأخر ${total.let(::money)} ر.س عبر ${rows.size} فاتورة.")
                // Rows flagged as estimated get a marker after the due date, which separates
                // assumed due dates from explicit ones.
                rows.take(12).forEachIndexed { index, row -> appendLine("${index + 1}. ${row.party} — ${row.amount.let(::money)} ر.س — استحقاق ${row.due}${if (row.estimated) " (تقديري)" else ""} — فاتورة ${row.invoiceNo.ifBlank { "—" }}.") }
            }
            appendLine("تاريخ الاستحقاق التقديري ليس شرطًا تعاقديًا؛ استخدمه للمتابعة فقط.")
        }.trim()
        return PelbevexAnalysisReport(reply, listOf("overdue-receivables-stage914", "due-date-grounding"), listOf("رتّب لي متابعة التحصيل هذا الأسبوع", "هل سأواجه عجزًا نقديًا خلال 30 يومًا؟", "من العملاء الأعلى مديونية؟"))
    }

    /*
     * Runs read-only accounting checks over a NativeErpSnapshot and turns the results into Arabic text
     * reports wrapped in PelbevexAnalysisReport. monthEndClose sorts the findings into blockers and
     * warnings and derives a readiness state from them. explainMetric routes a free-text question to
     * one source trace by keyword. contextExport gathers every report as flattened single-line
     * strings. The object holds no state, and every call recomputes from the snapshot it is given.
     */

    /**
     * Collects each check's findings once, then uses the same lists both to choose blockers versus
     * warnings and to fill the checklist text, so the counts in the message match the decisions.
     * Nothing in the snapshot is changed.
     */
    fun monthEndClose(snapshot: NativeErpSnapshot): PelbevexAnalysisReport {
        val dashboard = FinancialManagementProjection.dashboard(snapshot)
        val duplicateCandidates = duplicateCandidates(snapshot)
        // The small negative tolerance skips rounding noise: a quantity of -0.00005 is not
        // flagged, while -0.5 is. Products that don't track inventory are ignored whatever their
        // quantity.
        val negativeStock = snapshot.products.filter { it.trackInventory && it.quantity < -0.0001 }
        val invoiceIssues = invoiceIntegrityIssues(snapshot)
        val journalIssues = journalIntegrityIssues(snapshot)
        val unbalancedJournals = snapshot.journalEntries.filterNot { it.isBalanced() }
        val blockers = mutableListOf<String>()
        val warnings = mutableListOf<String>()
        if (unbalancedJournals.isNotEmpty()) blockers += "${unbalancedJournals.size} قيد فعلي غير متزن"
        // Only a difference above 0.01 blocks, so 0.005 passes as rounding. The journal-balance
        // checklist line uses the same bound.
        if (dashboard.trialDifference > 0.01) blockers += "فرق ميزان مراجعة ${money(dashboard.trialDifference)} ر.س"
        if (negativeStock.isNotEmpty()) blockers += "${negativeStock.size} صنف بمخزون سالب"
        // Invoice issues block only when at least one issue text carries one of these markers.
        // Other issues still show in the checklist count but do not block. The blocker reports the
        // total number of issues, not just the matching ones.
        if (invoiceIssues.any { it.contains("اختلاف إجمالي", ignoreCase = true) || it.contains("بلا تاريخ", ignoreCase = true) }) blockers += "مشكلات جوهرية في سلامة الفواتير (${invoiceIssues.size})"
        // The same rule applies to journal issues, using the markers for a missing date, missing
        // lines or an empty account.
        if (journalIssues.any { it.contains("بلا تاريخ", ignoreCase = true) || it.contains("بلا سطور", ignoreCase = true) || it.contains("حساب فارغ", ignoreCase = true) }) blockers += "مشكلات جوهرية في بيانات القيود (${journalIssues.size})"
        // From here on, findings are only warnings: they lower the state to ready with notes but
        // never make it not ready.
        if (duplicateCandidates.isNotEmpty()) warnings += "${duplicateCandidates.size} مجموعة فاتورة مرشحة للتكرار تحتاج مراجعة"
        val overdueSales = overdueSales(snapshot)
        if (overdueSales.isNotEmpty()) warnings += "ذمم متأخرة ${money(overdueSales.sumOf { it.amount })} ر.س"
        val overduePurchases = overduePurchases(snapshot)
        if (overduePurchases.isNotEmpty()) warnings += "التزامات موردين متأخرة ${money(overduePurchases.sumOf { it.amount })} ر.س"
        if (snapshot.pendingOperations > 0) warnings += "${snapshot.pendingOperations} عملية مزامنة معلقة"
        if (dashboard.derivedJournalCount > 0) warnings += "${dashboard.derivedJournalCount} قيد مشتق للعرض يحتاج تمييزه عن القيود الفعلية قبل الاعتماد النهائي"

        // Blockers take precedence, so one blocker with five warnings still gives the not-ready
        // state. The last branch needs both lists empty.
        val state = when {
            blockers.isNotEmpty() -> "غير جاهز للإقفال"
            warnings.isNotEmpty() -> "جاهز مبدئيًا مع ملاحظات"
            else -> "جاهز مبدئيًا وفق الفحوص المحلية"
        }
        val message = buildString {
            appendLine("مساعد الإقفال الشهري — $state:")
            appendLine("فحوص أساسية:")
            appendLine("• اتزان القيود: ${if (unbalancedJournals.isEmpty() && dashboard.trialDifference <= 0.01) "سليم مبدئيًا" else "يحتاج معالجة"}.")
            appendLine("• سلامة الفواتير: ${if (invoiceIssues.isEmpty()) "لا توجد مشكلة ظاهرة" else "${invoiceIssues.size} ملاحظة"}.")
            appendLine("• المخزون السالب: ${negativeStock.size}.")
            appendLine("• عمليات المزامنة المعلقة: ${snapshot.pendingOperations}.")
            // Each section header is printed only when its list is non-empty.
            if (blockers.isNotEmpty()) { appendLine("موانع الإقفال:"); blockers.forEach { appendLine("• $it.") } }
            if (warnings.isNotEmpty()) { appendLine("ملاحظات قبل الإقفال:"); warnings.forEach { appendLine("• $it.") } }
            append("PELBEVEX لا ينفذ الإقفال أو الترحيل تلقائيًا؛ هذه قائمة تحقق محلية قبل المراجعة والاعتماد.")
        }.trim()
        // The second list tags the report's sources, and the third holds suggested follow-up
        // questions.
        return PelbevexAnalysisReport(message, listOf("month-end-close-assistant-stage914", "accounting-integrity-checks", "erp-local-cache"), listOf("ما القيود التي تحتاج مراجعة؟", "اعرض الفواتير غير الطبيعية", "من العملاء المتأخرون عن السداد؟"))
    }

    /**
     * period reaches only the sales and purchases traces; the other traces ignore it.
     */
    fun explainMetric(snapshot: NativeErpSnapshot, sourceText: String, period: String = "this_month"): PelbevexAnalysisReport {
        val normalized = normalize(sourceText)
        // The first matching branch wins, so order settles overlapping questions. Text with both
        // expense and sales words resolves to expenses, and payables is tested before purchases.
        // Both ه and ة spellings are listed so either form matches. Text with no keyword gives
        // unknown and a prompt asking which figure to explain.
        val metric = when {
            hasAny(normalized, "ذمم دائنه", "ذمم دائنة", "مستحق للمورد", "payable") -> "payables"
            hasAny(normalized, "ذمم مدينه", "ذمم مدينة", "تحصيل", "receivable") -> "receivables"
            hasAny(normalized, "مشتريات", "شراء", "purchase") -> "purchases"
            hasAny(normalized, "مخزون", "inventory", "stock") -> "inventory"
            hasAny(normalized, "نقد", "سيوله", "سيولة", "cash", "bank") -> "cash"
            hasAny(normalized, "صافي", "ربح", "خسار", "نتيجه", "نتيجة", "profit", "net result") -> "net_result"
            hasAny(normalized, "مصروف", "expenses") -> "expenses"
            hasAny(normalized, "مبيعات", "ايراد", "إيراد", "sales", "revenue") -> "sales"
            else -> "unknown"
        }
        // net_result and expenses share one trace.
        val message = when (metric) {
            "sales" -> traceSales(snapshot, period)
            "purchases" -> tracePurchases(snapshot, period)
            "receivables" -> traceReceivables(snapshot)
            "payables" -> tracePayables(snapshot)
            "inventory" -> traceInventory(snapshot)
            "cash" -> traceCash(snapshot)
            "net_result", "expenses" -> traceResult(snapshot)
            else -> "حدد الرقم الذي تريد تفسيره، مثل: لماذا ظهر رقم المبيعات؟ أو من أين جاءت الذمم المدينة؟ أو اشرح صافي الربح. سأربطه بالمستندات أو القيود المحلية التي كوّنته."
        }
        return PelbevexAnalysisReport(message, listOf("metric-lineage-stage914", "erp-source-trace", "read-only-explanation"), listOf("اشرح رقم المبيعات هذا الشهر", "من أين جاءت الذمم المدينة؟", "اشرح صافي النتيجة"))
    }

    fun contextExport(snapshot: NativeErpSnapshot): Map<String, String> {
        // Flattens a report to a single line without semicolons, capped at 5000 characters.
        fun compact(text: String): String = text.replace("\n", " / ").replace(";", ",").take(5_000)
        // linkedMapOf keeps the keys in this order. Each entry reruns its report from scratch, so
        // one export runs monthEndClose and all the traces again. Sales and purchases are fixed to
        // this_month here.
        return linkedMapOf(
            "watchdogSummary" to compact(financialWatchdog(snapshot).message),
            "invoiceAnomalySummary" to compact(invoiceAnomalies(snapshot).message),
            "journalReviewSummary" to compact(journalReview(snapshot).message),
            "overdueReceivablesSummary" to compact(overdueReceivables(snapshot).message),
            "monthEndCloseSummary" to compact(monthEndClose(snapshot).message),
            "traceSalesSummary" to compact(traceSales(snapshot, "this_month")),
            "tracePurchasesSummary" to compact(tracePurchases(snapshot, "this_month")),
            "traceReceivablesSummary" to compact(traceReceivables(snapshot)),
            "tracePayablesSummary" to compact(tracePayables(snapshot)),
            "traceInventorySummary" to compact(traceInventory(snapshot)),
            "traceCashSummary" to compact(traceCash(snapshot)),
            "traceResultSummary" to compact(traceResult(snapshot))
        )
    }

    /*
     * Turns a NativeErpSnapshot into Arabic follow-up questions and a severity-ranked list of
     * financial issues by running a set of detectors over the snapshot. collectIssues calls each
     * detector once and, when a detector returns something, wraps it in an Issue with an id, severity,
     * title, detail text and a suggested question. dynamicSuggestions reruns several of the same
     * detectors on its own, so the two paths share no state and each call re-scans the snapshot. Some
     * thresholds differ between the two paths, so a suggestion can appear without a matching issue.
     */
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
            snapshot.journalEntries.any { !it.isBalanced() } ||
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
        val unbalanced = snapshot.journalEntries.filterNot { it.isBalanced() }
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
        return issues.sortedWith(compareByDescending<Issue> { it.severity.rank }.thenBy { it.code })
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
            .joinToString("|") { "${it.productCode}:${round2(it.quantity)}:${round2(it.lineTotal + it.vatAmount)}" }
        // Only the first ten characters of the date are kept, and the customer name is used as the
        // party when the customer code is blank.
        return "${invoice.invoiceDate.take(10)}|${normalizeParty(invoice.customerCode.ifBlank { invoice.customerName })}|${round2(invoice.total)}|$lines"
    }

    /*
     * Scans a NativeErpSnapshot for financial anomalies in sales and purchase invoices. Invoices
     * sharing a content key are reported as likely duplicates, and invoices far above the typical
     * total are reported as unusual. Per-invoice checks produce Arabic text messages for bad dates,
     * missing numbers, totals that disagree with their lines, and negative amounts. Each check reads
     * only the snapshot and keeps no shared state, so the checks can run in any order. Duplicate and
     * unusual results for both invoice kinds are merged and ordered by total, largest first.
     */
    private fun purchaseKey(x: PurchaseInvoice): String {
        // Lines are sorted before joining so two invoices with the same lines in a different order
        // produce the same key. The invoice number is not part of the key, so a copy entered under
        // a new number still collides.
        val linesKey = x.lines.sortedBy { it.productCode + it.productName }.joinToString("|") {
            "${it.productCode}:${round2(it.quantity)}:${round2(it.unitCost)}:${round2(it.lineTotal)}"
        }
        // Only the first 10 characters of the date are used, so entries on the same day but at
        // different times match. The supplier code is preferred, and the name is used only when
        // the code is blank.
        return "${x.invoiceDate.take(10)}|${normalizeParty(x.supplierCode.ifBlank { x.supplierName })}|${round2(x.total)}|$linesKey"
    }
    private fun duplicateCandidates(snapshot: NativeErpSnapshot): List<DuplicateGroup> {
        // Only keys shared by two or more invoices become candidates. The first invoice of each
        // group supplies the party, date and total shown for the whole group.
        val salesGroups = snapshot.salesInvoices.groupBy(::salesKey).values
            .filter { it.size > 1 }
            .map { group ->
                DuplicateGroup(
                    "مبيعات",
                    group.first().let { it.customerName.ifBlank { it.customerCode.ifBlank { "عميل غير مسمى" } } },
                    group.first().invoiceDate.take(10),
                    group.first().total,
                    group.map { it.invoiceNo.ifBlank { "—" } }
                )
            }
        val purchaseGroups = snapshot.purchaseInvoices.groupBy(::purchaseKey).values
            .filter { it.size > 1 }
            .map { group ->
                DuplicateGroup(
                    "مشتريات",
                    group.first().let { it.supplierName.ifBlank { it.supplierCode.ifBlank { "مورد غير مسمى" } } },
                    group.first().invoiceDate.take(10),
                    group.first().total,
                    group.map { it.invoiceNo.ifBlank { "—" } }
                )
            }
        return (salesGroups + purchaseGroups).sortedByDescending { it.total }
    }
    // Flags rows whose total exceeds three times the median of the positive totals.
    private fun <T> findUnusual(
        kind: String,
        rows: List<T>,
        total: (T) -> Double,
        no: (T) -> String,
        party: (T) -> String,
        date: (T) -> String
    ): List<UnusualInvoice> {
        // Totals at or below 0.005 are dropped before the median is taken, so zero and negative
        // invoices neither count toward the five-value minimum nor pull the median down. Example:
        // positive totals 10, 20, 30, 40 and 1000 give a median of 30, so only rows above 90 are
        // flagged, here the 1000 invoice.
        val totals = rows.map(total).filter { it > 0.005 }.sorted()
        if (totals.size < 5) return emptyList()
        // With an even count the two middle values are averaged: 10, 20, 30, 40, 50 and 60 give a
        // median of 35.
        val median = if (totals.size % 2 == 1) totals[totals.size / 2] else {
            (totals[totals.size / 2 - 1] + totals[totals.size / 2]) / 2.0
        }
        if (median <= 0.005) return emptyList()
        return rows
            .filter { total(it) > median * 3.0 }
            .map {
                UnusualInvoice(
                    kind,
                    no(it),
                    party(it),
                    date(it),
                    total(it),
                    median
                )
            }
    }
    private fun unusualInvoices(snapshot: NativeErpSnapshot): List<UnusualInvoice> {
        val sales = findUnusual(
            kind = "مبيعات",
            rows = snapshot.salesInvoices,
            total = { it.total },
            no = { it.invoiceNo },
            party = { it.customerName.ifBlank { it.customerCode } },
            date = { it.invoiceDate }
        )
        val purchases = findUnusual(
            kind = "مشتريات",
            rows = snapshot.purchaseInvoices,
            total = { it.total },
            no = { it.invoiceNo },
            party = { it.supplierName.ifBlank { it.supplierCode } },
            date = { it.invoiceDate }
        )
        return (sales + purchases).sortedByDescending { it.total }
    }
    private fun invoiceIntegrityIssues(snapshot: NativeErpSnapshot): List<String> {
        val issues = mutableListOf<String>()
        snapshot.salesInvoices.forEach { invoice ->
            if (invoice.invoiceDate.isBlank() || dateOf(invoice.invoiceDate) == null) {
                issues += "فاتورة مبيعات ${invoice.invoiceNo.ifBlank { "بلا رقم" }} بلا تاريخ صالح"
            }
            if (invoice.invoiceNo.isBlank()) {
                issues += "فاتورة مبيعات بلا رقم بتاريخ ${invoice.invoiceDate.ifBlank { "غير محدد" }}"
            }
            val linesTotal = invoice.lines.sumOf { it.lineTotal }
            // The tolerance is the larger of 0.05 and 2% of the total's magnitude: a total of 1000
            // allows a gap of 20, while a total of 1 allows 0.05. Invoices with no lines skip this
            // check.
            if (invoice.lines.isNotEmpty() && kotlin.math.abs(linesTotal - invoice.total) > max(0.05, kotlin.math.abs(invoice.total) * 0.02)) {
                issues += "اختلاف إجمالي فاتورة مبيعات ${invoice.invoiceNo.ifBlank { "—" }}: السطور ${money(linesTotal)} مقابل الإجمالي ${money(invoice.total)}"
            }
            // Values down to -0.005 are accepted, so tiny rounding residue below zero is not
            // reported.
            if (invoice.total < -0.005 || invoice.paidAmount < -0.005 || invoice.remainingAmount < -0.005) {
                issues += "قيمة سالبة غير متوقعة في فاتورة مبيعات ${invoice.invoiceNo.ifBlank { "—" }}"
            }
        }
        snapshot.purchaseInvoices.forEach { invoice ->
            if (invoice.invoiceDate.isBlank() || dateOf(invoice.invoiceDate) == null) {
                issues += "فاتورة مشتريات ${invoice.invoiceNo.ifBlank { "بلا رقم" }} بلا تاريخ صالح"
            }
            if (invoice.invoiceNo.isBlank()) {
                issues += "فاتورة مشتريات بلا رقم بتاريخ ${invoice.invoiceDate.ifBlank { "غير محدد" }}"
            }
            val linesTotal = invoice.lines.sumOf { it.lineTotal }
            // Unlike sales, purchase invoices add expensesTotal to the line sum before it is
            // compared with the invoice total.
            val expectedTotal = linesTotal + invoice.expensesTotal
            if (invoice.lines.isNotEmpty() && kotlin.math.abs(expectedTotal - invoice.total) > max(0.05, kotlin.math.abs(invoice.total) * 0.02)) {
                issues += "اختلاف إجمالي فاتورة مشتريات ${invoice.invoiceNo.ifBlank { "—" }}: السطور والمصروفات ${money(expectedTotal)} مقابل الإجمالي ${money(invoice.total)}"
            }
            if (invoice.total < -0.005 || invoice.paidAmount < -0.005 || invoice.remainingAmount < -0.005) {
                issues += "قيمة سالبة غير متوقعة في فاتورة مشتريات ${invoice.invoiceNo.ifBlank { "—" }}"
            }
        }
        // Messages follow snapshot order, with all sales before all purchases, and one invoice can
        // produce several messages.
        return issues
    }

    /*
     * Scans an ERP snapshot for accounting warning signs and returns its findings as displayable text
     * or numbers. It checks journal entries for malformed lines, lists sales and purchase invoices
     * past due, and flags suppliers whose purchases jumped this month. It also compares expenses and
     * gross margin between the current and previous calendar month. Each function reads only the
     * snapshot and the system clock, so the functions share no state and can be called in any order.
     */
    /**
     * One entry can add several messages, and the 0.005 thresholds treat amounts under half a cent
     * as zero.
     */
    private fun journalIntegrityIssues(snapshot: NativeErpSnapshot): List<String> {
        val issues = mutableListOf<String>()
        snapshot.journalEntries.forEach { entry ->
            if (entry.entryNo.isBlank()) {
                issues += "قيد بلا رقم بتاريخ ${entry.entryDate.ifBlank { "غير محدد" }}"
            }
            // This covers both a missing date and one that dateOf cannot parse.
            if (entry.entryDate.isBlank() || dateOf(entry.entryDate) == null) {
                issues += "القيد ${entry.entryNo.ifBlank { "—" }} بلا تاريخ صالح"
            }
            if (entry.lines.isEmpty()) {
                issues += "القيد ${entry.entryNo.ifBlank { "—" }} بلا سطور"
            }
            // The reported line number is 1-based (index + 1).
            entry.lines.forEachIndexed { index, line ->
                if (line.accountCode.isBlank()) {
                    issues += "القيد ${entry.entryNo.ifBlank { "—" }} السطر ${index + 1} بحساب فارغ"
                }
                // For example, debit 0.004 with credit 10 is not flagged, because the tiny debit
                // counts as zero.
                if (line.debit > 0.005 && line.credit > 0.005) {
                    issues += "القيد ${entry.entryNo.ifBlank { "—" }} السطر ${index + 1} يحمل مدينًا ودائنًا معًا"
                }
                if (line.debit < -0.005 || line.credit < -0.005) {
                    issues += "القيد ${entry.entryNo.ifBlank { "—" }} السطر ${index + 1} يحمل مبلغًا سالبًا"
                }
            }
        }
        return issues
    }

    /**
     * Invoices whose due date and invoice date both fail to parse are dropped. The rest are sorted
     * oldest due date first, with larger amounts first when due dates tie.
     */
    private fun overdueSales(snapshot: NativeErpSnapshot): List<OverdueRow> {
        val today = LocalDate.now()
        return snapshot.salesInvoices
            .filter { it.remainingAmount > 0.005 }
            .mapNotNull { invoice ->
                // Without a due date, the invoice is assumed due 30 days after issue
                val dueDate = dateOf(invoice.dueDate) ?: dateOf(invoice.invoiceDate)?.plusDays(30) ?: return@mapNotNull null
                // An invoice due today is not overdue; only due dates strictly before today pass.
                if (!dueDate.isBefore(today)) return@mapNotNull null
                // missingDueDate marks rows whose due date came from the 30-day fallback rather
                // than the invoice itself.
                OverdueRow(
                    party = invoice.customerName.ifBlank { invoice.customerCode.ifBlank { "عميل غير مسمى" } },
                    invoiceNo = invoice.invoiceNo,
                    due = dueDate,
                    amount = invoice.remainingAmount,
                    estimated = dateOf(invoice.dueDate) == null
                )
            }
            .sortedWith(compareBy<OverdueRow> { it.due }.thenByDescending { it.amount })
    }

    /**
     * Same rules as overdueSales, applied to purchase invoices and naming the supplier instead of
     * the customer.
     */
    private fun overduePurchases(snapshot: NativeErpSnapshot): List<OverdueRow> {
        val today = LocalDate.now()
        return snapshot.purchaseInvoices
            .filter { it.remainingAmount > 0.005 }
            .mapNotNull { invoice ->
                // Without a due date, the invoice is assumed due 30 days after issue
                val dueDate = dateOf(invoice.dueDate) ?: dateOf(invoice.invoiceDate)?.plusDays(30) ?: return@mapNotNull null
                if (!dueDate.isBefore(today)) return@mapNotNull null
                OverdueRow(
                    party = invoice.supplierName.ifBlank { invoice.supplierCode.ifBlank { "مورد غير مسمى" } },
                    invoiceNo = invoice.invoiceNo,
                    due = dueDate,
                    amount = invoice.remainingAmount,
                    estimated = dateOf(invoice.dueDate) == null
                )
            }
            .sortedWith(compareBy<OverdueRow> { it.due }.thenByDescending { it.amount })
    }

    private fun supplierPurchaseSpikes(snapshot: NativeErpSnapshot): List<String> {
        val currentMonth = YearMonth.now()
        val previousMonth = currentMonth.minusMonths(1)
        // Totals are grouped by display name, falling back to the supplier code, and negative
        // invoice totals count as zero.
        val currentTotals = snapshot.purchaseInvoices
            .filter { yearMonth(it.invoiceDate) == currentMonth }
            .groupBy { inv -> inv.supplierName.ifBlank { inv.supplierCode.ifBlank { "مورد غير مسمى" } } }
            .mapValues { (_, invoices) -> invoices.sumOf { it.total.coerceAtLeast(0.0) } }
        val previousTotals = snapshot.purchaseInvoices
            .filter { yearMonth(it.invoiceDate) == previousMonth }
            .groupBy { inv -> inv.supplierName.ifBlank { inv.supplierCode.ifBlank { "مورد غير مسمى" } } }
            .mapValues { (_, invoices) -> invoices.sumOf { it.total.coerceAtLeast(0.0) } }

        return currentTotals.mapNotNull { (supplierName, currentTotal) ->
            val previousTotal = previousTotals[supplierName]
            // Suppliers with no purchases last month are skipped, which also avoids dividing by
            // zero below.
            if (previousTotal == null || previousTotal <= 0.005) return@mapNotNull null
            // Only a rise to at least 1.5x of last month counts as a spike
            if (currentTotal < SUPPLIER_SPIKE_WARN_RATIO * previousTotal) return@mapNotNull null
            // For example, 1000 last month and 1800 now gives +80%.
            val increasePct = ((currentTotal - previousTotal) / previousTotal) * 100.0
            "$supplierName: ${money(currentTotal)} ر.س هذا الشهر مقابل ${money(previousTotal)} ر.س الشهر الماضي (+${one(increasePct)}%)"
        }.sortedByDescending { it }
    }

    /**
     * Returns current expense, previous expense and percent change, or null when last month's
     * expense is effectively zero.
     */
    private fun expenseTrend(snapshot: NativeErpSnapshot): Triple<Double, Double, Double>? {
        val currentMonth = YearMonth.now()
        val previousMonth = currentMonth.minusMonths(1)
        val accountsByCode = AccountingProjection.accounts(snapshot).associateBy { it.code }

        fun expenseFor(month: YearMonth): Double {
            // Each month's net expense is clamped at zero after summing, so months dominated by
            // credits report 0.
            return AccountingProjection.effectiveJournals(snapshot)
                .filter { yearMonth(it.entryDate) == month }
                .flatMap { it.lines }
                .sumOf { line ->
                    val account = accountsByCode[line.accountCode]
                    val type = account?.type.orEmpty()
                    // A line counts as expense when its account code starts with "5" or its
                    // account type contains either keyword, matched case-insensitively.
                    val isExpense = line.accountCode.startsWith("5") ||
                        type.contains("مصروف", ignoreCase = true) ||
                        type.contains("expense", ignoreCase = true)
                    if (isExpense) line.debit - line.credit else 0.0
                }
                .coerceAtLeast(0.0)
        }

        val current = expenseFor(currentMonth)
        val previous = expenseFor(previousMonth)
        if (previous <= 0.005) return null
        // For example, 2000 last month and 2500 now gives 25.
        val changePct = ((current - previous) / previous) * 100.0
        return Triple(current, previous, changePct)
    }

    /**
     * Returns current sales, previous sales, current margin and previous margin, in that order.
     * Returns null if either month has no invoices or effectively zero sales.
     */
    private fun marginTrend(snapshot: NativeErpSnapshot): Quadruple<Double, Double, Double, Double>? {
        val currentMonth = YearMonth.now()
        val previousMonth = currentMonth.minusMonths(1)
        // Product keys are trimmed and lowercased, so invoice line codes match regardless of
        // spacing or case.
        val productsByCode = snapshot.products.associateBy { it.code.trim().lowercase() }

        fun marginFor(month: YearMonth): Pair<Double, Double>? {
            val invoices = snapshot.salesInvoices.filter { yearMonth(it.invoiceDate) == month }
            if (invoices.isEmpty()) return null
            var sales = 0.0
            var cost = 0.0
            invoices.forEach { invoice ->
                invoice.lines.forEach { line ->
                    val lineSales = line.lineTotal.takeIf { it > 0.005 }
                        ?: (line.quantity * line.unitPrice - line.discount)
                    // Line sales use the stored total when positive; otherwise they are qty ×
                    // salePrice − discount. For example, 3 × 50 − 10 gives 140.
                    sales += lineSales
                    val product = productsByCode[line.productCode.trim().lowercase()]
                    // Cost is the product cost price × qty; if the product is unknown or has no
                    // cost, cost is assumed to be 65% of line sales, e.g. 91 on sales of 140.
                    val lineCost = product?.cost
                        ?.takeIf { it > 0.005 }
                        ?.let { it * line.quantity }
                        ?: (lineSales * 0.65)
                    cost += lineCost
                }
            }
            if (sales <= 0.005) return null
            return sales to ((sales - cost) / sales) * 100.0
        }

        val current = marginFor(currentMonth) ?: return null
        val previous = marginFor(previousMonth) ?: return null
        return Quadruple(current.first, previous.first, current.second, previous.second)
    }


    /*
     * Scans an ERP snapshot for financial warning signs and builds Arabic text that explains its
     * totals. The margin, account-spike and cash-risk checks each read the snapshot on their own and
     * return null or an empty list when there is nothing to report. Dates come from the system clock
     * at call time, so results change with the day they run. The two trace methods list the largest
     * invoices in a period so that a total can be checked against its source invoices.
     */

    /**
     * Returns the month's net revenue paired with a gross-margin percentage, or null when revenue
     * is negligible or too little of it maps to known products. Products are looked up by code
     * trimmed and lowercased, so the map keys must be normalised the same way; unmatched lines add
     * to neither sum.
     */
    private fun marginTrendMetrics(snapshot: NativeErpSnapshot, products: Map<String, Product>, ym: YearMonth): Pair<Double, Double>? {
        val sales = snapshot.salesInvoices.filter { yearMonth(it.invoiceDate) == ym }
        // A discount larger than the subtotal counts as zero revenue rather than negative revenue.
        val revenue = sales.sumOf { it.subtotal.minus(it.discountTotal).coerceAtLeast(0.0) }
        if (revenue <= 0.005) return null

        var mappedRevenue = 0.0
        var productCost = 0.0
        sales.flatMap { it.lines }.forEach { line ->
            products[line.productCode.trim().lowercase()]?.let { product ->
                mappedRevenue += line.lineTotal.coerceAtLeast(0.0)
                productCost += product.cost.coerceAtLeast(0.0) * line.quantity.coerceAtLeast(0.0)
            }
        }
        // The margin is only reported when at least half of the revenue maps to known products.
        if (mappedRevenue < revenue * 0.5) return null
        // Example: mapped revenue 1000 and product cost 700 give a margin of 30.0. The margin uses
        // only mapped lines, while the first value is the whole month's revenue.
        return revenue to ((mappedRevenue - productCost) / mappedRevenue) * 100.0
    }

    private fun accountUsageSpikes(snapshot: NativeErpSnapshot): List<String> {
        val current = YearMonth.now()
        // The baseline is the three full months before the current month, which may still be in
        // progress.
        val baseline = (1..3).map { current.minusMonths(it.toLong()) }
        val journals = AccountingProjection.effectiveJournals(snapshot)
        val accountMap = AccountingProjection.accounts(snapshot).associateBy { it.code }
        return accountMap.keys.mapNotNull { code ->
            val currentMove = journals.movement(code, current)
            // A month with no entries counts as zero movement, so an account used once in three
            // months averages a third of that movement.
            val baselineAverage = baseline.map { journals.movement(code, it) }.average()
            // A spike is a current month movement of at least three times the previous three months' average.
            if (baselineAverage <= 0.005 || currentMove < baselineAverage * 3.0) return@mapNotNull null
            val account = accountMap[code]
            // The label falls back from the Arabic name to the English name to the code.
            val name = account?.arabicName?.ifBlank { account.englishName }?.ifBlank { code } ?: code
            "$name: حركة ${money(currentMove)} ر.س مقابل متوسط ${money(baselineAverage)} ر.س"
        }.take(10)
    }

    /**
     * Movement is gross: absolute debits plus absolute credits, so reversing entries add to it
     * rather than cancel.
     */
    private fun List<JournalEntry>.movement(accountCode: String, ym: YearMonth): Double =
        filter { yearMonth(it.entryDate) == ym }
            .flatMap { it.lines }
            .filter { it.accountCode == accountCode }
            .sumOf { kotlin.math.abs(it.debit) + kotlin.math.abs(it.credit) }

    private fun upcomingCashRisk(snapshot: NativeErpSnapshot): String? {
        val today = LocalDate.now()
        // The window runs from today to 29 days ahead inclusive, which makes 30 days.
        val end = today.plusDays(29)
        val dashboard = FinancialManagementProjection.dashboard(snapshot)

        // Invoices without a due date are assumed due 30 days after the invoice date.
        val cashOutflow = snapshot.purchaseInvoices
            .filter { it.remainingAmount > 0.005 }
            .sumOf { invoice ->
                val due = dateOf(invoice.dueDate) ?: dateOf(invoice.invoiceDate)?.plusDays(30)
                // An invoice with neither date readable, or due outside the window, including an
                // overdue one, contributes nothing.
                if (due != null && !due.isBefore(today) && !due.isAfter(end)) invoice.remainingAmount.coerceAtLeast(0.0) else 0.0
            }

        val receivable = snapshot.salesInvoices
            .filter { it.remainingAmount > 0.005 }
            .sumOf { invoice ->
                val due = dateOf(invoice.dueDate) ?: dateOf(invoice.invoiceDate)?.plusDays(30)
                if (due != null && !due.isBefore(today) && !due.isAfter(end)) invoice.remainingAmount.coerceAtLeast(0.0) else 0.0
            }

        val recentSales = snapshot.salesInvoices.filter {
            val d = dateOf(it.invoiceDate)
            d != null && !d.isBefore(today.minusDays(29)) && !d.isAfter(today)
        }
        // The rate is paid over total for invoices issued in the last 30 days, clamped to 0..1.
        // With no recent sales it defaults to 1, so receivables are taken as fully collectible.
        val historicalCollectionRate = if (recentSales.sumOf { it.total } > 0.005) {
            (recentSales.sumOf { it.paidAmount } / recentSales.sumOf { it.total }).coerceIn(0.0, 1.0)
        } else 1.0
        val expectedCollections = receivable * historicalCollectionRate
        val cashAvailable = dashboard.cashAndBank.coerceAtLeast(0.0) + expectedCollections
        // Example: outflow 50,000, cash 20,000 and receivables 40,000 at a rate of 0.5 give 20,000
        // expected, 40,000 available and a gap of 10,000. Negative cash counts as zero.
        val deficit = cashOutflow - cashAvailable
        return if (deficit > 0.005) {
            "خلال 30 يومًا: مدفوعات موردين ${money(cashOutflow)} ر.س مقابل نقدية ${money(dashboard.cashAndBank)} + تحصيل متوقع ${money(expectedCollections)}؛ فجوة أولية ${money(deficit)} ر.س"
        } else null
    }

    private fun traceSales(snapshot: NativeErpSnapshot, period: String): String {
        val today = LocalDate.now()
        // The largest invoices come first, and only the first six are listed by name.
        val rows = snapshot.salesInvoices.filter { inPeriod(it.invoiceDate, period, today) }.sortedByDescending { it.total }
        val total = rows.sumOf { it.total }
        return buildString {
            appendLine("تفسير رقم المبيعات — ${periodLabel(period)}:")
            appendLine("• الإجمالي ${money(total)} ر.س من ${rows.size} فاتورة.")
            rows.take(6).forEachIndexed { index, row ->
                appendLine("${index + 1}. فاتورة ${row.invoiceNo.ifBlank { "—" }} — ${row.customerName.ifBlank { row.customerCode.ifBlank { "عميل غير مسمى" } }} — ${money(row.total)} ر.س.")
            }
            if (rows.size > 6) appendLine("• بقية ${rows.size - 6} فاتورة تكمل الإجمالي.")
            append("المصدر: فواتير المبيعات المحلية المصرح بها؛ لا يوجد رقم مولد من النموذج.")
        }.trim()
    }

    /**
     * Works like traceSales over purchase invoices, falling back from supplier name to supplier
     * code, but adds no line counting the invoices beyond six.
     */
    private fun tracePurchases(snapshot: NativeErpSnapshot, period: String): String {
        val today = LocalDate.now()
        val rows = snapshot.purchaseInvoices.filter { inPeriod(it.invoiceDate, period, today) }.sortedByDescending { it.total }
        val total = rows.sumOf { it.total }
        return buildString {
            appendLine("تفسير رقم المشتريات — ${periodLabel(period)}:")
            appendLine("• الإجمالي ${money(total)} ر.س من ${rows.size} فاتورة.")
            rows.take(6).forEachIndexed { index, row ->
                appendLine("${index + 1}. فاتورة ${row.invoiceNo.ifBlank { "—" }} — ${row.supplierName.ifBlank { row.supplierCode.ifBlank { "مورد غير مسمى" } }} — ${money(row.total)} ر.س.")
            }
            append("المصدر: فواتير المشتريات المحلية.")
        }.trim()
    }

    /*
     * Builds short Arabic explanations of how headline figures come out of a NativeErpSnapshot: open
     * receivables, open payables, inventory at cost, cash and bank, and net result. Each trace
     * function filters and ranks rows, totals them, lists at most six of the largest, and ends with a
     * caveat line. The cash and result traces read figures from FinancialManagementProjection and
     * AccountingProjection instead of raw rows. Shared helpers format numbers with Locale.US so digits
     * and separators stay fixed. The object holds no state, so calls can come in any order.
     */

    private fun traceReceivables(snapshot: NativeErpSnapshot): String {
        // Remaining amounts of 0.005 or less count as settled, so rounding leftovers are dropped;
        // sorting largest first makes take(6) below list the biggest balances.
        val rows = snapshot.salesInvoices
            .filter { it.remainingAmount > 0.005 }
            .sortedByDescending { it.remainingAmount }
        val total = rows.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val answer = buildString {
            appendLine("تفسير الذمم المدينة التشغيلية:")
            appendLine("• مجموع الأرصدة المتبقية في فواتير المبيعات ${money(total)} ر.س.")
            // Numbering starts at 1; a blank customer name falls back to the code and then to a
            // fixed placeholder, and a blank invoice number prints as a dash.
            rows.take(6).forEachIndexed { i, inv ->
                val customer = inv.customerName.ifBlank { inv.customerCode.ifBlank { "عميل غير مسمى" } }
                val number = inv.invoiceNo.ifBlank { "—" }
                appendLine("${i + 1}. $customer — فاتورة $number — ${money(inv.remainingAmount)} ر.س.")
            }
            append("قد يختلف الرصيد التشغيلي عن دفتر الأستاذ عند وجود تسويات أو قيود يدوية؛ للمحاسبة المعتمدة راجع حساب العملاء 1020 وميزان المراجعة.")
        }
        return answer.trim()
    }

    private fun tracePayables(snapshot: NativeErpSnapshot): String {
        // Mirrors traceReceivables, using the supplier name and code fields instead of the
        // customer ones.
        val rows = snapshot.purchaseInvoices
            .filter { it.remainingAmount > 0.005 }
            .sortedByDescending { it.remainingAmount }
        val total = rows.sumOf { it.remainingAmount.coerceAtLeast(0.0) }
        val answer = buildString {
            appendLine("تفسير الذمم الدائنة التشغيلية:")
            appendLine("• مجموع المتبقي في فواتير المشتريات ${money(total)} ر.س.")
            rows.take(6).forEachIndexed { i, inv ->
                val supplier = inv.supplierName.ifBlank { inv.supplierCode.ifBlank { "مورد غير مسمى" } }
                val number = inv.invoiceNo.ifBlank { "—" }
                appendLine("${i + 1}. $supplier — فاتورة $number — ${money(inv.remainingAmount)} ر.س.")
            }
            append("قد يختلف الرصيد التشغيلي عن دفتر الأستاذ عند وجود تسويات أو قيود يدوية.")
        }
        return answer.trim()
    }

    private fun traceInventory(snapshot: NativeErpSnapshot): String {
        // Only products with trackInventory are valued, ranked by quantity × cost, e.g. 3 units at
        // 12.50 rank as 37.50.
        val rows = snapshot.products
            .filter { it.trackInventory }
            .sortedByDescending { it.quantity * it.cost }
        // Values are not clamped at zero here, so a negative quantity lowers the total.
        val total = rows.sumOf { it.quantity * it.cost }
        val answer = buildString {
            appendLine("تفسير قيمة المخزون التشغيلية بالتكلفة:")
            appendLine("• المجموع ${money(total)} ر.س = مجموع الكمية × تكلفة الصنف الحالية.")
            rows.take(6).forEachIndexed { i, product ->
                val name = product.arabicName.ifBlank { product.code }
                appendLine("${i + 1}. $name — ${qty(product.quantity)} × ${money(product.cost)} = ${money(product.quantity * product.cost)} ر.س.")
            }
            append("هذه قيمة تشغيلية من بطاقة الصنف؛ القيمة المحاسبية المعتمدة تتبع حساب المخزون والقيود.")
        }
        return answer.trim()
    }

    private fun traceCash(snapshot: NativeErpSnapshot): String {
        val d = FinancialManagementProjection.dashboard(snapshot)
        // When no trial-balance row has code 1010, both movements print as 0.00, while the
        // headline amount still comes from the dashboard's cashAndBank.
        val bank = AccountingProjection.trialBalance(snapshot).firstOrNull { it.accountCode == "1010" }
        return "تفسير النقدية والبنوك: ${money(d.cashAndBank)} ر.س. مصدره رصيد الحساب 1010 في الإسقاط المحاسبي؛ حركة المدين ${money(bank?.movementDebit ?: 0.0)} ر.س والدائن ${money(bank?.movementCredit ?: 0.0)} ر.س."
    }

    private fun traceResult(snapshot: NativeErpSnapshot): String {
        val d = FinancialManagementProjection.dashboard(snapshot)
        // Keeps income-statement lines whose section equals the given label exactly, then the six
        // largest amounts.
        val lines = AccountingProjection.incomeStatement(snapshot).filter { it.section == "المصروفات" }.sortedByDescending { it.amount }.take(6)
        val answer = buildString {
            appendLine("تفسير صافي النتيجة:")
            appendLine("• الإيرادات ${money(d.revenue)} ر.س - المصروفات ${money(d.expenses)} ر.س = ${money(d.netResult)} ر.س.")
            // The heading is printed only when at least one expense line exists.
            if (lines.isNotEmpty()) {
                appendLine("أعلى بنود المصروفات:")
                lines.forEachIndexed { i, line -> appendLine("${i + 1}. ${line.accountName} (${line.accountCode}) — ${money(line.amount)} ر.س.") }
            }
            append("المصدر: قائمة الدخل المشتقة من دفتر الأستاذ/القيود المحلية المتاحة.")
        }
        return answer.trim()
    }

    /**
     * Null whenever dateOf cannot parse the text.
     */
    private fun yearMonth(raw: String): YearMonth? = dateOf(raw)?.let { YearMonth.from(it) }

    // Reads the leading yyyy-MM-dd part of the text; null when it is not a valid date.
    private fun dateOf(raw: String): LocalDate? = runCatching { LocalDate.parse(raw.trim().take(10)) }.getOrNull()

    /**
     * Math.rint rounds halves to even, e.g. 0.125 → 12.5 → 12 → 0.12.
     */
    private fun round2(v: Double): Double = Math.rint(v * 100.0) / 100.0

    /**
     * Thousands separators and two decimals, e.g. 1234567.891 → "1,234,567.89".
     */
    private fun money(v: Double): String = String.format(Locale.US, "%,.2f", v)
    private fun one(v: Double): String = String.format(Locale.US, "%.1f", v)
    /**
     * Values within 0.0001 of a whole number print without decimals, e.g. 4.00003 → "4", while 2.5
     * → "2.50".
     */
    private fun qty(v: Double): String = if (kotlin.math.abs(v - kotlin.math.round(v)) < 0.0001) kotlin.math.round(v).toLong().toString() else String.format(Locale.US, "%.2f", v)
    /**
     * Lowercases and folds several Arabic letter variants to one form each, so differently spelled
     * words compare equal.
     */
    private fun normalize(value: String): String = value.lowercase().replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ى', 'ي').replace('ة', 'ه')
    /**
     * Only the terms are normalized here; callers must pass a value already run through normalize,
     * or variant spellings will not match.
     */
    private fun hasAny(value: String, vararg terms: String): Boolean = terms.any { value.contains(normalize(it)) }
    /**
     * Unknown period keys fall through to a generic label for the requested period.
     */
    private fun periodLabel(period: String): String = when (period) {
        "yesterday" -> "أمس"; "today" -> "اليوم"; "this_week" -> "هذا الأسبوع"; "last_week" -> "الأسبوع الماضي"; "this_month" -> "هذا الشهر"; "last_month" -> "الشهر الماضي"; "this_year" -> "هذه السنة"; "last_year" -> "السنة الماضية"; "last_7_days" -> "آخر 7 أيام"; "last_30_days" -> "آخر 30 يومًا"; else -> "الفترة المطلوبة"
    }

    /*
     * Checks whether a date string falls in a named reporting period and defines the result types the
     * watchdog reports: duplicate invoice groups, invoices set against a median total, overdue rows
     * and severity-graded issues.
     */

    /**
     * Rank orders the levels for comparison, with URGENT 3 highest and REVIEW 1 lowest; label is
     * the display text. The rank drives the final sort in collectIssues, where higher ranks come
     * first, so URGENT (3) issues lead and REVIEW (1) issues trail.
     */
    enum class Severity(val rank: Int, val label: String) {
        URGENT(3, "عاجل"), ALERT(2, "تنبيه"), REVIEW(1, "مراجعة")
    }

    /** مطابقة تاريخ مع فترة زمنية مرجعية. */
    private fun inPeriod(raw: String, period: String, today: LocalDate): Boolean {
        // A date that dateOf cannot turn into a value matches no period, not even the catch-all
        // branch.
        val d = dateOf(raw) ?: return false
        val ym = YearMonth.from(d)
        // Ranges include both ends, so last_7_days spans today and six earlier days; an unknown
        // period name matches every date.
        return when (period) {
            "today"        -> d == today
            "yesterday"    -> d == today.minusDays(1)
            "last_7_days"  -> !d.isBefore(today.minusDays(6)) && !d.isAfter(today)
            "last_30_days" -> !d.isBefore(today.minusDays(29)) && !d.isAfter(today)
            "this_week"    -> {
                // Monday is 1 and Sunday 7, so modulo 7 makes Sunday 0 and weeks start on Sunday;
                // a Wednesday steps back three days.
                val start = today.minusDays((today.dayOfWeek.value % 7).toLong()) // الأحد
                !d.isBefore(start) && !d.isAfter(start.plusDays(6))
            }
            "last_week"    -> {
                val thisStart = today.minusDays((today.dayOfWeek.value % 7).toLong())
                val start = thisStart.minusWeeks(1)
                !d.isBefore(start) && !d.isAfter(start.plusDays(6))
            }
            "this_month"   -> ym == YearMonth.from(today)
            "last_month"   -> ym == YearMonth.from(today).minusMonths(1)
            "this_year"    -> d.year == today.year
            "last_year"    -> d.year == today.year - 1
            else           -> true
        }
    }

    data class DuplicateGroup(val kind: String, val party: String, val date: String, val total: Double, val invoiceNos: List<String>)
    data class UnusualInvoice(val kind: String, val invoiceNo: String, val party: String, val date: String, val total: Double, val median: Double)
    data class OverdueRow(val party: String, val invoiceNo: String, val due: LocalDate, val amount: Double, val estimated: Boolean)

    data class Issue(
        val code: String,
        val severity: Severity,
        val title: String,
        val evidence: String,
        val question: String
    )

    private data class Quadruple<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

}
