/*
 * Scans a NativeErpSnapshot for financial anomalies in sales and purchase invoices. Invoices
 * sharing a content key are reported as likely duplicates, and invoices far above the typical
 * total are reported as unusual. Per-invoice checks produce Arabic text messages for bad dates,
 * missing numbers, totals that disagree with their lines, and negative amounts. Each check reads
 * only the snapshot and keeps no shared state, so the checks can run in any order. Duplicate and
 * unusual results for both invoice kinds are merged and ordered by total, largest first.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlin.math.max

object PelbevexFinancialWatchdogEngine {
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
}
