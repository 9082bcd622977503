/*
 * Builds short Arabic explanations of how headline figures come out of a NativeErpSnapshot: open
 * receivables, open payables, inventory at cost, cash and bank, and net result. Each trace
 * function filters and ranks rows, totals them, lists at most six of the largest, and ends with a
 * caveat line. The cash and result traces read figures from FinancialManagementProjection and
 * AccountingProjection instead of raw rows. Shared helpers format numbers with Locale.US so digits
 * and separators stay fixed. The object holds no state, so calls can come in any order.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

object PelbevexFinancialWatchdogEngine {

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
}
