/*
 * Runs read-only accounting checks over a NativeErpSnapshot and turns the results into Arabic text
 * reports wrapped in PelbevexAnalysisReport. monthEndClose sorts the findings into blockers and
 * warnings and derives a readiness state from them. explainMetric routes a free-text question to
 * one source trace by keyword. contextExport gathers every report as flattened single-line
 * strings. The object holds no state, and every call recomputes from the snapshot it is given.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot

object PelbevexFinancialWatchdogEngine {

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
        val unbalancedJournals = snapshot.journalEntries.filterNot { it.isBalanced }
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
}
