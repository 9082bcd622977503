/*
 * Decision support over the local ERP snapshot, for the on-device assistant's "decision_support"
 * and "what_if_sales" intents. decisionBrief ranks the open risks it can measure (overdue
 * receivables, payables due within the horizon against receivables due, products at or under
 * their reorder level, unbalanced journal entries) and names the first step for the largest one.
 * whatIfSales applies a percentage change to the period's sales and shows its effect on gross
 * profit, costing each line at the product's cost (65% of the line when no cost is known).
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.util.Locale

object PelbevexDecisionSupportEngine {
    private data class Risk(val score: Double, val title: String, val evidence: String, val step: String)

    fun decisionBrief(snapshot: NativeErpSnapshot, horizonDays: Int = 30): PelbevexAnalysisReport {
        val today = LocalDate.now()
        val horizon = horizonDays.coerceIn(1, 180).toLong()
        val end = today.plusDays(horizon)
        val risks = mutableListOf<Risk>()

        val overdue = snapshot.salesInvoices.filter { it.remainingAmount > 0.005 && (dueOf(it.dueDate, it.invoiceDate)?.isBefore(today) == true) }
        if (overdue.isNotEmpty()) {
            val total = overdue.sumOf { it.remainingAmount }
            risks += Risk(total, "ذمم عملاء متأخرة", "${overdue.size} فاتورة متأخرة بإجمالي ${money(total)} ر.س", "ابدأ بتحصيل أكبر فاتورة متأخرة: ${overdue.maxBy { it.remainingAmount }.invoiceNo.ifBlank { "—" }}.")
        }
        val payables = snapshot.purchaseInvoices.filter { it.remainingAmount > 0.005 && (dueOf(it.dueDate, it.invoiceDate)?.isAfter(end) == false) }.sumOf { it.remainingAmount }
        val receivables = snapshot.salesInvoices.filter { it.remainingAmount > 0.005 && (dueOf(it.dueDate, it.invoiceDate)?.isAfter(end) == false) }.sumOf { it.remainingAmount }
        if (payables > receivables + 0.005) {
            val gap = payables - receivables
            risks += Risk(gap, "فجوة سيولة خلال $horizon يومًا", "مستحقات للموردين ${money(payables)} ر.س مقابل تحصيلات متوقعة ${money(receivables)} ر.س", "رتّب دفعات الموردين حسب الاستحقاق وأجّل غير العاجل بقيمة ${money(gap)} ر.س.")
        }
        val low = snapshot.products.filter { it.reorderLevel > 0.0 && it.quantity <= it.reorderLevel }
        if (low.isNotEmpty()) {
            val value = low.sumOf { (it.reorderLevel - it.quantity).coerceAtLeast(0.0) * it.cost }
            val names = low.take(3).joinToString("، ") { it.arabicName.ifBlank { it.code } }
            risks += Risk(value.coerceAtLeast(1.0) * 0.5, "أصناف عند حد إعادة الطلب", "${low.size} صنف عند حد إعادة الطلب أو دونه: $names", "جهّز مسودة شراء للأصناف الناقصة قبل نفادها.")
        }
        val unbalanced = snapshot.journalEntries.filterNot { it.isBalanced() }
        if (unbalanced.isNotEmpty()) {
            risks += Risk(Double.MAX_VALUE, "قيود يومية غير متوازنة", "${unbalanced.size} قيد غير متوازن", "راجع القيود غير المتوازنة قبل الاعتماد على أي تقرير مالي.")
        }

        val ranked = risks.sortedByDescending { it.score }
        val message = buildString {
            appendLine("مساعد القرار المحلي (أفق $horizon يومًا):")
            if (ranked.isEmpty()) {
                appendLine("لا توجد مخاطر قابلة للقياس في البيانات المحلية الآن.")
                append("الخطوة المقترحة: راجع المبيعات والمخزون دوريًا وحافظ على مزامنة البيانات.")
            } else {
                val top = ranked.first()
                appendLine("الأولوية الأولى: ${top.title} — ${top.evidence}.")
                appendLine("الخطوة التشغيلية الآن: ${top.step}")
                ranked.drop(1).forEachIndexed { index, risk -> appendLine("${index + 2}. ${risk.title} — ${risk.evidence}.") }
            }
        }.trim()
        return PelbevexAnalysisReport(
            message = message,
            tools = listOf("erp-local-cache", "decision-support", "risk-ranking"),
            suggestions = listOf("اعمل لي خطة شراء ذكية", "حلّل السيولة", "ماذا لو زادت المبيعات 10%؟"),
        )
    }

    fun whatIfSales(snapshot: NativeErpSnapshot, period: String, scenarioPercent: Double?): PelbevexAnalysisReport {
        val today = LocalDate.now()
        val percent = scenarioPercent ?: 10.0
        val productsByCode = snapshot.products.associateBy { it.code.trim().lowercase(Locale.ROOT) }
        val invoices = snapshot.salesInvoices.filter { inPeriod(it.invoiceDate, period, today) }
        var sales = 0.0
        var cost = 0.0
        invoices.forEach { invoice ->
            if (invoice.lines.isEmpty()) {
                sales += invoice.total
                cost += invoice.total * 0.65
            }
            invoice.lines.forEach { line ->
                val lineSales = line.lineTotal
                sales += lineSales
                cost += productsByCode[line.productCode.trim().lowercase(Locale.ROOT)]?.cost?.takeIf { it > 0.005 }?.let { it * line.quantity } ?: (lineSales * 0.65)
            }
        }
        val factor = 1.0 + percent / 100.0
        val profit = sales - cost
        val newSales = sales * factor
        val newProfit = profit * factor
        val message = buildString {
            appendLine("سيناريو المبيعات (${signed(percent)}%) للفترة المختارة:")
            if (invoices.isEmpty()) {
                append("لا توجد فواتير مبيعات محلية في هذه الفترة لبناء السيناريو.")
            } else {
                appendLine("المبيعات الحالية ${money(sales)} ر.س ← ${money(newSales)} ر.س.")
                appendLine("مجمل الربح الحالي ${money(profit)} ر.س ← ${money(newProfit)} ر.س (فرق ${signed(newProfit - profit)} ر.س).")
                append("الافتراض: تتغير التكلفة بنفس نسبة المبيعات، وتُحسب التكلفة من تكلفة الصنف أو 65% من السطر عند غيابها.")
            }
        }.trim()
        return PelbevexAnalysisReport(
            message = message,
            tools = listOf("erp-local-cache", "what-if-sales", "gross-margin-estimate"),
            suggestions = listOf("ماذا لو انخفضت المبيعات 10%؟", "حلّل الربحية", "توقع المبيعات"),
        )
    }

    private fun dueOf(due: String, issued: String): LocalDate? = dateOf(due) ?: dateOf(issued)?.plusDays(30)

    private fun inPeriod(raw: String, period: String, today: LocalDate): Boolean {
        val date = dateOf(raw) ?: return false
        return when (period) {
            "today" -> date == today
            "yesterday" -> date == today.minusDays(1)
            "last_7_days" -> !date.isBefore(today.minusDays(6)) && !date.isAfter(today)
            "last_30_days" -> !date.isBefore(today.minusDays(29)) && !date.isAfter(today)
            "this_month", "current" -> date.year == today.year && date.month == today.month
            "last_month" -> today.minusMonths(1).let { date.year == it.year && date.month == it.month }
            "this_year" -> date.year == today.year
            else -> true
        }
    }

    private fun dateOf(raw: String?): LocalDate? = runCatching { LocalDate.parse(raw!!.trim().take(10)) }.getOrNull()
    private fun money(value: Double): String = String.format(Locale.US, "%,.2f", value)
    private fun signed(value: Double): String = (if (value >= 0) "+" else "") + String.format(Locale.US, "%,.2f", value)
}
