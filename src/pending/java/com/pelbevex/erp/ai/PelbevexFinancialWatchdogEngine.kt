/*
 * Turns a local ERP snapshot into four read-only Arabic review reports, and each one is built the
 * same way. Helper checks produce lists of findings, and a buildString block renders a capped
 * number of them as text lines. The trimmed text is then wrapped in an PelbevexAnalysisReport with
 * fixed source tags and follow-up suggestions. Each function reads only its snapshot argument and
 * keeps no state, so they can be called in any order.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.sync.NativeErpSnapshot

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
                duplicates.take(8).forEachIndexed { index, group -> appendLine("${index + 1}. ${group.kind} — ${group.party} — ${group.date} — ${group.total.money()} ر.س — ${group.invoiceNos.joinToString(", ")}.") }
            }
            if (unusual.isEmpty()) appendLine("• لا توجد فاتورة تتجاوز 3× وسيط نوعها ضمن العينة الكافية الحالية.")
            else {
                appendLine("قيم غير معتادة مقارنة بالوسيط (إشارة فقط):")
                // A blank invoice number is shown as a dash so the row keeps the same layout.
                unusual.take(8).forEachIndexed { index, item -> appendLine("${index + 1}. ${item.kind} ${item.invoiceNo.ifBlank { "—" }} — ${item.party} — ${item.total.money()} ر.س، والوسيط ${item.median.money()} ر.س.") }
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
        val unbalanced = snapshot.journalEntries.filterNot { it.isBalanced }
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
                appendLine("• إجمالي المتأخر ${total.money()} ر.س عبر ${rows.size} فاتورة.")
                // Rows flagged as estimated get a marker after the due date, which separates
                // assumed due dates from explicit ones.
                rows.take(12).forEachIndexed { index, row -> appendLine("${index + 1}. ${row.party} — ${row.amount.money()} ر.س — استحقاق ${row.due}${if (row.estimated) " (تقديري)" else ""} — فاتورة ${row.invoiceNo.ifBlank { "—" }}.") }
            }
            appendLine("تاريخ الاستحقاق التقديري ليس شرطًا تعاقديًا؛ استخدمه للمتابعة فقط.")
        }.trim()
        return PelbevexAnalysisReport(reply, listOf("overdue-receivables-stage914", "due-date-grounding"), listOf("رتّب لي متابعة التحصيل هذا الأسبوع", "هل سأواجه عجزًا نقديًا خلال 30 يومًا؟", "من العملاء الأعلى مديونية؟"))
    }
}
