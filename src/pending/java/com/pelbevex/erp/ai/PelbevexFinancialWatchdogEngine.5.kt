/*
 * Scans an ERP snapshot for accounting warning signs and returns its findings as displayable text
 * or numbers. It checks journal entries for malformed lines, lists sales and purchase invoices
 * past due, and flags suppliers whose purchases jumped this month. It also compares expenses and
 * gross margin between the current and previous calendar month. Each function reads only the
 * snapshot and the system clock, so the functions share no state and can be called in any order.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.AccountingProjection
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import java.time.LocalDate
import java.time.YearMonth

/**
 * A supplier is flagged when this month's total is at least this multiple of last month's; for
 * example, 1000 last month and 1500 now is flagged as +50%.
 */
private const val SUPPLIER_SPIKE_WARN_RATIO = 1.5

internal object PelbevexFinancialWatchdogEngine {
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
                    partyName = invoice.customerName.ifBlank { invoice.customerCode.ifBlank { "عميل غير مسمى" } },
                    reference = invoice.invoiceNo,
                    dueDate = dueDate,
                    amount = invoice.remainingAmount,
                    missingDueDate = dateOf(invoice.dueDate) == null
                )
            }
            .sortedWith(compareBy<OverdueRow> { it.dueDate }.thenByDescending { it.amount })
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
                    partyName = invoice.supplierName.ifBlank { invoice.supplierCode.ifBlank { "مورد غير مسمى" } },
                    reference = invoice.invoiceNo,
                    dueDate = dueDate,
                    amount = invoice.remainingAmount,
                    missingDueDate = dateOf(invoice.dueDate) == null
                )
            }
            .sortedWith(compareBy<OverdueRow> { it.dueDate }.thenByDescending { it.amount })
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
                    val lineSales = line.total.takeIf { it > 0.005 }
                        ?: (line.qty * line.salePrice - line.discount)
                    // Line sales use the stored total when positive; otherwise they are qty ×
                    // salePrice − discount. For example, 3 × 50 − 10 gives 140.
                    sales += lineSales
                    val product = productsByCode[line.productCode.trim().lowercase()]
                    // Cost is the product cost price × qty; if the product is unknown or has no
                    // cost, cost is assumed to be 65% of line sales, e.g. 91 on sales of 140.
                    val lineCost = product?.costPrice
                        ?.takeIf { it > 0.005 }
                        ?.let { it * line.qty }
                        ?: (lineSales * 0.65)
                    cost += lineCost
                }
            }
            if (sales <= 0.005) return null
            return sales to (sales - cost)
        }

        val current = marginFor(currentMonth) ?: return null
        val previous = marginFor(previousMonth) ?: return null
        return Quadruple(current.first, previous.first, current.second, previous.second)
    }

}
