/*
 * Scans an ERP snapshot for financial warning signs and builds Arabic text that explains its
 * totals. The margin, account-spike and cash-risk checks each read the snapshot on their own and
 * return null or an empty list when there is nothing to report. Dates come from the system clock
 * at call time, so results change with the day they run. The two trace methods list the largest
 * invoices in a period so that a total can be checked against its source invoices.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.FinancialManagementProjection
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.time.LocalDate
import java.time.YearMonth

object PelbevexFinancialWatchdogEngine {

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
}
