/*
 * Builds read-only accounting reports from an ERP snapshot, all resting on one merged journal
 * list. effectiveJournals takes the posted entries and adds display-only entries for sales
 * invoices, purchase invoices and inventory movements that have no posted journal. trialBalance
 * totals those lines per account. The statements sort the trial-balance rows by account type,
 * using accountsWithoutBalances and canonicalType, and balanceSheet, commonSize and
 * financialRatios build on incomeStatement. Nothing is cached or changed, so the public functions
 * can be called in any order, but each call repeats the whole derivation from the snapshot.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.AccountRole
import com.pelbevex.erp.data.model.CashFlowLine
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.model.ClosingPreview
import com.pelbevex.erp.data.model.CommonSizeLine
import com.pelbevex.erp.data.model.FinancialRatio
import com.pelbevex.erp.data.model.FinancialStatementLine
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.model.LedgerLine
import com.pelbevex.erp.data.model.PeriodComparisonLine
import com.pelbevex.erp.data.model.TrialBalanceLine
import com.pelbevex.erp.data.model.VatSummary
import com.pelbevex.erp.data.model.VoucherView
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import java.util.Locale
import kotlin.math.max

object AccountingProjection {
    /**
     * A fixed standard chart. The derived entries post to its codes 1010, 1020, 1100, 2010, 2030,
     * 2031, 4000 and 5990, and closing results go to 3100. accountsWithoutBalances adds any of
     * these that the snapshot chart lacks, so derived lines can always be classified.
     */
    private val standardAccounts = listOf(
        ChartAccount("1000", "الأصول", "Assets", "أصول", "مدين", null, false),
        ChartAccount("1010", "الصندوق / البنك", "Cash / Bank", "أصول", "مدين", "1000", true),
        ChartAccount("1020", "العملاء", "Customers", "أصول", "مدين", "1000", true),
        ChartAccount("1100", "المخزون", "Inventory", "أصول", "مدين", "1000", true),
        ChartAccount("1200", "الأصول غير المتداولة", "Non-current assets", "أصول", "مدين", "1000", false),
        ChartAccount("1210", "العقارات والآلات والمعدات", "Property, plant and equipment", "أصول", "مدين", "1200", true),
        ChartAccount("2031", "ضريبة القيمة المضافة - مدخلات", "VAT Input", "أصول", "مدين", "1000", true),
        ChartAccount("2000", "الالتزامات", "Liabilities", "التزامات", "دائن", null, false),
        ChartAccount("2010", "الموردون", "Suppliers", "التزامات", "دائن", "2000", true),
        ChartAccount("2030", "ضريبة القيمة المضافة - مخرجات", "VAT Output", "التزامات", "دائن", "2000", true),
        ChartAccount("3000", "حقوق الملكية", "Equity", "حقوق ملكية", "دائن", null, false),
        ChartAccount("3100", "الأرباح المحتجزة", "Retained Earnings", "حقوق ملكية", "دائن", "3000", true),
        ChartAccount("3999", "ملخص الدخل", "Income Summary", "حقوق ملكية", "دائن", "3000", true),
        ChartAccount("4000", "المبيعات", "Sales", "إيرادات", "دائن", null, true),
        ChartAccount("5000", "تكلفة المبيعات", "Cost of Sales", "مصروفات", "مدين", null, true),
        ChartAccount("5990", "فروقات الجرد", "Inventory Variance", "مصروفات", "مدين", null, true)
    )
    /**
     * accounts() checks journal codes against this set, so derived-entry codes that are missing
     * from the snapshot chart never show up in the displayed chart.
     */
    private val legacyOperationalCodes = standardAccounts.map { it.code }.toSet()

    /**
     * Uses the snapshot chart, or the built-in catalog when the snapshot chart is empty. It adds
     * qualifying posted codes that the chart lacks, then attaches each account's balance taken
     * from the trial balance.
     */
    fun accounts(snapshot: NativeErpSnapshot): List<ChartAccount> {
        val source = snapshot.chartOfAccounts.ifEmpty { OdooChartCatalog.items }

        val byCode = source.associateBy { it.code }.toMutableMap()
        // Posted codes missing from the chart are shown only when they extend a visible account
        effectiveJournals(snapshot)
            .flatMap { it.lines }
            .forEach { line ->
                if (line.accountCode.isNotBlank() && line.accountCode !in byCode && line.accountCode !in legacyOperationalCodes) {
                    // substringBefore with an empty default returns "" for codes without a hyphen,
                    // so only hyphenated codes pass this test. For example, "1010-01" passes when
                    // "1010" is a chart code.
                    val parentInChart = line.accountCode.substringBefore('-', "").isNotBlank() && byCode.containsKey(line.accountCode.substringBefore('-', ""))
                    // Needs a chart code of at least four characters that is a strict prefix of
                    // the posted code and is not a group account. For example, "101001" qualifies
                    // under a leaf "1010". byCode grows inside this loop, so a code added earlier
                    // can be the prefix that admits a later one.
                    val extendsNonGroupAccount = byCode.keys.any {
                        it.length >= 4 && line.accountCode.length > it.length && line.accountCode.startsWith(it) && byCode[it]?.isGroupAccount == false
                    }
                    if (parentInChart || extendsNonGroupAccount) {
                        // The type comes from the first digit of the code. Liability, equity and
                        // revenue types get credit nature, and all others get debit nature. The
                        // parent is the longest visible prefix.
                        val type = inferType(line.accountCode)
                        byCode[line.accountCode] = ChartAccount(
                            line.accountCode,
                            line.accountName.ifBlank { "حساب ${line.accountCode}" },
                            "",
                            type,
                            if (canonicalType(type) in setOf("التزامات", "حقوق ملكية", "إيرادات")) "دائن" else "مدين",
                            inferParentFromVisibleChart(line.accountCode, byCode.values.toList()),
                            true,
                            0.0,
                            inferLevel(line.accountCode, byCode.values.toList()),
                            false
                        )
                    }
                }
            }

        // Trial-balance rows keep each net amount on one side only, so the subtraction below gives
        // a signed net amount.
        val trialByCode = trialBalance(snapshot).associateBy { it.accountCode }
        val order = source.mapIndexed { index, account -> account.code to index }.toMap()
        return byCode.values
            .map { account ->
                val line = trialByCode[account.code]
                // Credit-nature accounts show credit minus debit, and all others show debit minus
                // credit. For example, Sales with balanceCredit 500 shows 500, and a customer
                // account that is overpaid by 40 shows −40.
                val balance = if (account.nature == "دائن") (line?.balanceCredit ?: 0.0) - (line?.balanceDebit ?: 0.0) else (line?.balanceDebit ?: 0.0) - (line?.balanceCredit ?: 0.0)
                account.copy(balance = balance)
            }
            .sortedWith(compareBy<ChartAccount> { order[it.code] ?: Int.MAX_VALUE }.thenBy { it.code })
    }

    fun effectiveJournals(snapshot: NativeErpSnapshot): List<JournalEntry> {
        val journals = snapshot.journalEntries.toMutableList()
        // Holds the references already covered, trimmed and lowercased. Each derived entry also
        // adds its document number, so a later document with the same number is skipped even when
        // it is of a different kind.
        val postedRefs = journals.map { it.referenceNo.trim().lowercase(Locale.ROOT) }.filter { it.isNotBlank() }.toMutableSet()

        // Documents without a posted journal get a display-only derived entry
        snapshot.salesInvoices.forEach { invoice ->
            if (invoice.invoiceNo.lowercase(Locale.ROOT) in postedRefs) return@forEach
            val lines = buildList {
                // The customer code CASH, in any letter case, is debited to cash/bank (1010). Any
                // other customer code is debited to customers (1020).
                val paymentAccount = if (invoice.customerCode.equals("CASH", true)) "1010" else "1020"
                // A sale debits the invoice total and credits net sales (subtotal minus discount)
                // plus VAT when VAT is positive. For example, subtotal 1000, discount 100, VAT 135
                // and total 1035 give a debit of 1035 and credits of 900 and 135.
                add(JournalEntryLine(paymentAccount, if (paymentAccount == "1010") "الصندوق / البنك" else "العملاء", invoice.total, 0.0, "المبيعات", invoice.invoiceNo))
                add(JournalEntryLine("4000", "المبيعات", 0.0, invoice.subtotal - invoice.discountTotal, "المبيعات", invoice.invoiceNo))
                if (invoice.vatTotal > 0) add(JournalEntryLine("2030", "ضريبة القيمة المضافة - مخرجات", 0.0, invoice.vatTotal, "المبيعات", invoice.invoiceNo))
            }
            // The entry number is prefixed DER-S-, and the reference carries the invoice number,
            // which is what later duplicate checks match on.
            journals += JournalEntry("DER-S-${invoice.invoiceNo}", invoice.invoiceDate, "قيد مشتق للعرض من فاتورة مبيعات ${invoice.invoiceNo}", "Derived/Sales", invoice.invoiceNo, "مشتق للعرض", lines)
            postedRefs += invoice.invoiceNo.lowercase(Locale.ROOT)
        }

        snapshot.purchaseInvoices.forEach { invoice ->
            if (invoice.invoiceNo.lowercase(Locale.ROOT) in postedRefs) return@forEach
            // Inventory is debited with subtotal plus expenses, and input VAT is debited
            // separately. The credits are split between cash paid and the supplier balance. For
            // example, 800 + 50, VAT 127.5, paid 500 and remaining 477.5 give 977.5 on each side.
            val total = invoice.subtotal + invoice.expensesTotal
            val lines = mutableListOf<JournalEntryLine>()
            lines += JournalEntryLine("1100", "المخزون", total, 0.0, "المشتريات", invoice.invoiceNo)
            if (invoice.vatTotal > 0) lines += JournalEntryLine("2031", "ضريبة القيمة المضافة - مدخلات", invoice.vatTotal, 0.0, "المشتريات", invoice.invoiceNo)
            if (invoice.paidAmount > 0) lines += JournalEntryLine("1010", "الصندوق / البنك", 0.0, invoice.paidAmount, "المشتريات", invoice.invoiceNo)
            if (invoice.remainingAmount > 0) lines += JournalEntryLine("2010", "الموردون", 0.0, invoice.remainingAmount, "المشتريات", invoice.invoiceNo)
            journals += JournalEntry("DER-P-${invoice.invoiceNo}", invoice.invoiceDate, "قيد مشتق للعرض من فاتورة شراء ${invoice.invoiceNo}", "Derived/Purchases", invoice.invoiceNo, "مشتق للعرض", lines)
            postedRefs += invoice.invoiceNo.lowercase(Locale.ROOT)
        }

        // A movement is skipped when its reference or its own number is already covered. A blank
        // reference is not looked up.
        snapshot.inventoryMovements.forEach { movement ->
            if (movement.referenceNo.isNotBlank() && movement.referenceNo.lowercase(Locale.ROOT) in postedRefs) return@forEach
            if (movement.movementNo.lowercase(Locale.ROOT) in postedRefs) return@forEach
            // Movement types that do not contain this word, in any case, debit inventory against
            // 5990. Types that do contain it reverse the two sides. Both lines carry the same
            // totalCost.
            val lines = if (!movement.movementType.contains("صرف", true)) {
                listOf(
                    JournalEntryLine("1100", "المخزون", movement.totalCost, 0.0, "المخزون", movement.movementNo),
                    JournalEntryLine("5990", "فروقات الجرد", 0.0, movement.totalCost, "المخزون", movement.movementNo)
                )
            } else {
                listOf(
                    JournalEntryLine("5990", "فروقات الجرد", movement.totalCost, 0.0, "المخزون", movement.movementNo),
                    JournalEntryLine("1100", "المخزون", 0.0, movement.totalCost, "المخزون", movement.movementNo)
                )
            }
            journals += JournalEntry("DER-I-${movement.movementNo}", movement.movementDate, "قيد مشتق للعرض من حركة مخزون ${movement.movementNo}", "Derived/Inventory", movement.movementNo, "مشتق للعرض", lines)
            postedRefs += movement.movementNo.lowercase(Locale.ROOT)
        }

        // Dates are compared as strings, so the order is chronological only for a fixed-width
        // format such as yyyy-MM-dd. The sort is stable, so entries with the same date keep their
        // insertion order.
        return journals.sortedByDescending { it.entryDate }
    }

    /**
     * Returns one row per journal line in ascending date order. A blank accountCode returns every
     * account, and any other value matches the code ignoring case.
     */
    fun ledger(snapshot: NativeErpSnapshot, accountCode: String? = null): List<LedgerLine> {
        // Running balance per exact line code, kept as debit minus credit whatever the account's
        // nature, so credit-nature accounts run negative. For example, debit 100 then credit 30
        // gives 100 and then 70. The map is local to the call, so every call starts again from
        // zero.
        val balances = mutableMapOf<String, Double>()
        return effectiveJournals(snapshot)
            .sortedBy { it.entryDate }
            .flatMap { entry ->
                entry.lines
                    .filter { accountCode.isNullOrBlank() || it.accountCode.equals(accountCode, ignoreCase = true) }
                    .map { line ->
                        val movement = line.debit - line.credit
                        val next = (balances[line.accountCode] ?: 0.0) + movement
                        balances[line.accountCode] = next
                        LedgerLine(entry.entryNo, entry.entryDate, line.accountCode, line.accountName, line.description.ifBlank { entry.description }, entry.referenceNo, line.debit, line.credit, next)
                    }
            }
    }

    /**
     * Lines are grouped by the pair of code and name, so one code posted under two names gives two
     * rows. The net amount goes to one side only: debit 300 and credit 120 give balanceDebit 180
     * and balanceCredit 0.
     */
    fun trialBalance(snapshot: NativeErpSnapshot): List<TrialBalanceLine> {
        val lines = effectiveJournals(snapshot).flatMap { it.lines }
        return lines.groupBy { it.accountCode to it.accountName }.map { (key, values) ->
            val debit = values.sumOf { it.debit }
            val credit = values.sumOf { it.credit }
            TrialBalanceLine(key.first, key.second, debit, credit, max(debit - credit, 0.0), max(credit - debit, 0.0))
        }.sortedBy { it.accountCode }
    }

    fun incomeStatement(snapshot: NativeErpSnapshot): List<FinancialStatementLine> {
        // accountsWithoutBalances covers every non-blank journal code, so only blank-code lines
        // fail this lookup and drop out.
        val accounts = accountsWithoutBalances(snapshot).associateBy { it.code }
        return trialBalance(snapshot).mapNotNull { line ->
            val account = accounts[line.accountCode] ?: return@mapNotNull null
            // Revenue is shown as credit minus debit and expenses as debit minus credit. Other
            // types are left out, and amounts within 0.0001 of zero are removed. sectionOrder
            // ranks both sections 3, so rows end up ordered by account code.
            when (canonicalType(account.type)) {
                "إيرادات" -> FinancialStatementLine("الإيرادات", line.accountCode, line.accountName, line.movementCredit - line.movementDebit)
                "مصروفات" -> FinancialStatementLine("المصروفات", line.accountCode, line.accountName, line.movementDebit - line.movementCredit)
                else -> null
            }
        }.filter { kotlin.math.abs(it.amount) > 0.0001 }.sortedWith(compareBy<FinancialStatementLine> { sectionOrder(it.section) }.thenBy { it.accountCode })
    }

    /**
     * Assets show debit minus credit, and liabilities and equity show credit minus debit. Types
     * outside these three return null and are dropped.
     */
    fun balanceSheet(snapshot: NativeErpSnapshot): List<FinancialStatementLine> {
        val accounts = accountsWithoutBalances(snapshot).associateBy { it.code }
        val rows = trialBalance(snapshot).mapNotNull { line ->
            val account = accounts[line.accountCode] ?: return@mapNotNull null
            val amount = when (canonicalType(account.type)) {
                "أصول" -> line.balanceDebit - line.balanceCredit
                "التزامات" -> line.balanceCredit - line.balanceDebit
                "حقوق ملكية" -> line.balanceCredit - line.balanceDebit
                else -> null
            } ?: return@mapNotNull null
            FinancialStatementLine(canonicalType(account.type), line.accountCode, line.accountName, amount)
        }.filter { kotlin.math.abs(it.amount) > 0.0001 }.toMutableList()
        val pnl = incomeStatement(snapshot)
        // Revenue and expense accounts are never closed in this view, so the period result is
        // added as the synthetic equity row CURRENT-PNL. This keeps assets equal to liabilities
        // plus equity whenever every entry balances and every account falls into one of the five
        // types.
        val currentResult = pnl.filter { it.section == "الإيرادات" }.sumOf { it.amount } - pnl.filter { it.section == "المصروفات" }.sumOf { it.amount }
        if (kotlin.math.abs(currentResult) > 0.0001) rows += FinancialStatementLine("حقوق ملكية", "CURRENT-PNL", "صافي نتيجة الفترة الحالية", currentResult)
        return rows.sortedWith(compareBy<FinancialStatementLine> { sectionOrder(it.section) }.thenBy { it.accountCode })
    }

    /**
     * Selects entries from a module whose name contains Vouchers, or whose reference starts with
     * RCV- or PAY-, ignoring case. Results are ordered newest first.
     */
    fun vouchers(snapshot: NativeErpSnapshot): List<VoucherView> = effectiveJournals(snapshot)
        .filter { it.sourceModule.contains("Vouchers", true) || it.referenceNo.startsWith("RCV-", true) || it.referenceNo.startsWith("PAY-", true) }
        .mapNotNull { entry ->
            val cashCode = snapshot.inventoryAccounting.account(AccountRole.CASH).code
            // The cash line is the first line on 1010 or on the configured cash code. A two-line
            // entry with neither uses its first line, and any other entry is dropped.
            val cashLine = entry.lines.firstOrNull { it.accountCode == "1010" || it.accountCode == cashCode }
                ?: entry.lines.takeIf { it.size == 2 }?.first()
                ?: return@mapNotNull null
            // The reference prefix decides the voucher type first. Without a prefix, a debit to
            // cash that exceeds the credit counts as a receipt.
            val type = when {
                entry.referenceNo.startsWith("RCV-", true) -> "قبض"
                entry.referenceNo.startsWith("PAY-", true) -> "صرف"
                cashLine.debit > cashLine.credit -> "قبض"
                else -> "صرف"
            }
            // Takes the larger side of the cash line. For example, debit 0 and credit 250 give
            // 250.
            val amount = max(cashLine.debit, cashLine.credit)
            // Compares by identity, so a line that is equal to the cash line but a separate object
            // still counts as the offset. The partner fields come from this line.
            val offsetLine = entry.lines.firstOrNull { it !== cashLine }
            VoucherView(
                voucherNo = entry.referenceNo.ifBlank { entry.entryNo },
                voucherDate = entry.entryDate,
                voucherType = type,
                amount = amount,
                counterpartCode = offsetLine?.accountCode.orEmpty(),
                counterpartName = offsetLine?.accountName.orEmpty(),
                description = entry.description,
                entryNo = entry.entryNo,
                status = entry.status
            )
        }
        .sortedByDescending { it.voucherDate }

    /**
     * Tracks only account 1010. The running total is built in ascending date order, so each row
     * carries the cash balance after its own entry. The list is then reversed to show the newest
     * rows first, and each row keeps its balance.
     */
    fun cashFlow(snapshot: NativeErpSnapshot): List<CashFlowLine> {
        // Despite its name, this variable holds the cumulative balance after each processed entry.
        var opening = 0.0
        return effectiveJournals(snapshot)
            .sortedBy { it.entryDate }
            .mapNotNull { entry ->
                val cashLines = entry.lines.filter { it.accountCode == "1010" }
                if (cashLines.isEmpty()) return@mapNotNull null
                val inflow = cashLines.sumOf { it.debit }
                val outflow = cashLines.sumOf { it.credit }
                opening += inflow - outflow
                val offset = entry.lines.filter { it.accountCode != "1010" }.map { it.accountCode }
                // Investing is checked before financing. For example, a debit of 5000 to 1010
                // against a credit to 3100 is classified as financing, with an inflow of 5000. Any
                // offset starting with 12 makes the entry investing, even when an equity line is
                // also present.
                val activity = when {
                    offset.any { it.startsWith("12") } -> "استثمارية"
                    offset.any { it.startsWith("3") } -> "تمويلية"
                    else -> "تشغيلية"
                }
                CashFlowLine(entry.entryDate, entry.referenceNo, entry.description, activity, inflow, outflow, opening)
            }
            .asReversed()
    }

    /**
     * Reads the invoices directly rather than the journals, so invoices with posted journals are
     * counted as well. The net VAT is output minus input: 150 − 90 = 60.
     */
    fun vatSummary(snapshot: NativeErpSnapshot): VatSummary {
        val outputTaxable = snapshot.salesInvoices.sumOf { it.subtotal - it.discountTotal }
        val outputVat = snapshot.salesInvoices.sumOf { it.vatTotal }
        val inputTaxable = snapshot.purchaseInvoices.sumOf { it.subtotal + it.expensesTotal }
        val inputVat = snapshot.purchaseInvoices.sumOf { it.vatTotal }
        return VatSummary(outputTaxable, outputVat, inputTaxable, inputVat, outputVat - inputVat)
    }

    fun commonSize(snapshot: NativeErpSnapshot): List<CommonSizeLine> {
        val income = incomeStatement(snapshot).let { rows ->
            val sales = rows.filter { it.section == "الإيرادات" }.sumOf { it.amount }.takeIf { kotlin.math.abs(it) >= 0.0001 } ?: 0.0
            rows.map { CommonSizeLine("قائمة الدخل", it.section, it.accountCode, it.accountName, it.amount, if (sales == 0.0) 0.0 else it.amount / sales * 100.0) }
        }
        val balance = balanceSheet(snapshot).let { rows ->
            val assets = rows.filter { it.section == "أصول" }.sumOf { it.amount }.takeIf { kotlin.math.abs(it) >= 0.0001 } ?: 0.0
            rows.map { CommonSizeLine("المركز المالي", it.section, it.accountCode, it.accountName, it.amount, if (assets == 0.0) 0.0 else it.amount / assets * 100.0) }
        }
        return income + balance
    }

    fun periodComparison(snapshot: NativeErpSnapshot): List<PeriodComparisonLine> {
        // Closing entries are excluded so that a period's own closing lines do not cancel its
        // revenue and expenses.
        val journals = effectiveJournals(snapshot).filterNot { it.sourceModule.contains("AccountingClosing", true) }
        // Uses the first seven characters of the date, a year-month for yyyy-MM-dd dates, and
        // keeps the two latest distinct months.
        val months = journals.mapNotNull { entry -> entry.entryDate.takeIf { it.length >= 7 }?.take(7) }.distinct().sortedDescending().take(2)
        if (months.isEmpty()) return emptyList()
        val current = months[0]
        // The dash marks a missing previous month, and metric() returns 0 for it.
        val previous = months.getOrNull(1) ?: "—"

        fun metric(period: String, type: String): Double {
            if (period == "—") return 0.0
            // The account map is rebuilt on each of the four metric calls.
            val accounts = accountsWithoutBalances(snapshot).associateBy { it.code }
            return journals.filter { it.entryDate.startsWith(period) }.flatMap { it.lines }.sumOf { line ->
                val account = accounts[line.accountCode]
                if (account == null) return@sumOf 0.0
                val canonical = canonicalType(account.type)
                when (type) {
                    "revenue" -> if (canonical == "إيرادات") line.credit - line.debit else 0.0
                    "expense" -> if (canonical == "مصروفات") line.debit - line.credit else 0.0
                    else -> 0.0
                }
            }
        }

        fun row(name: String, c: Double, p: Double): PeriodComparisonLine {
            val change = c - p
            // Change is measured against the absolute size of the previous value. For example,
            // previous −200 and current 100 give a change of 300 and 150%. The percentage is null
            // when the previous value is near zero.
            val pct = if (kotlin.math.abs(p) < 0.0001) null else change / kotlin.math.abs(p) * 100.0
            return PeriodComparisonLine(name, current, c, previous, p, change, pct)
        }

        val curRevenue = metric(current, "revenue")
        val prevRevenue = metric(previous, "revenue")
        val curExpense = metric(current, "expense")
        val prevExpense = metric(previous, "expense")
        return listOf(
            row("الإيرادات", curRevenue, prevRevenue),
            row("المصروفات", curExpense, prevExpense),
            row("صافي النتيجة", curRevenue - curExpense, prevRevenue - prevExpense)
        )
    }

    fun financialRatios(snapshot: NativeErpSnapshot): List<FinancialRatio> {
        val balance = balanceSheet(snapshot)
        val pnl = incomeStatement(snapshot)
        val assets = balance.filter { it.section == "أصول" }.sumOf { it.amount }
        val liabilities = balance.filter { it.section == "التزامات" }.sumOf { it.amount }
        // Codes starting with 12 are treated as non-current, following the standard chart's 1200
        // group. All liabilities are treated as current.
        val currentAssets = balance.filter { it.section == "أصول" && !it.accountCode.startsWith("12") }.sumOf { it.amount }
        val currentLiabilities = liabilities
        val revenue = pnl.filter { it.section == "الإيرادات" }.sumOf { it.amount }
        val expenses = pnl.filter { it.section == "المصروفات" }.sumOf { it.amount }
        // Cost of sales for the gross margin is the derived entries' 5000 and the cost-of-sales role
        // account that sales post to. For example, revenue 1000 and cost 600 give 40%.
        val cogsCodes = setOf("5000", snapshot.inventoryAccounting.account(AccountRole.COGS).code)
        val cogs = pnl.filter { it.accountCode in cogsCodes }.sumOf { it.amount }
        val netIncome = revenue - expenses
        // Ratios in "%" units are scaled by 100. A denominator within 0.0001 of zero gives null.
        fun ratio(name: String, numerator: Double, denominator: Double, unit: String, note: String) =
            FinancialRatio(name, if (kotlin.math.abs(denominator) < 0.0001) null else numerator / denominator * if (unit == "%") 100.0 else 1.0, unit, note)
        return listOf(
            ratio("نسبة التداول", currentAssets, currentLiabilities, "مرة", "الأصول المتداولة ÷ الالتزامات"),
            ratio("نسبة الالتزامات إلى الأصول", liabilities, assets, "%", "الالتزامات ÷ الأصول"),
            ratio("هامش مجمل الربح", revenue - cogs, revenue, "%", "(الإيرادات - تكلفة المبيعات) ÷ الإيرادات"),
            ratio("هامش صافي الربح", netIncome, revenue, "%", "صافي النتيجة ÷ الإيرادات")
        )
    }

    fun closingPreview(snapshot: NativeErpSnapshot, periodKey: String): ClosingPreview {
        // Only posted entries are checked for a closing entry with reference CLOSE-periodKey. A
        // match returns an empty preview flagged as already closed.
        val alreadyClosed = snapshot.journalEntries.any { it.sourceModule.contains("AccountingClosing", true) && it.referenceNo.equals("CLOSE-$periodKey", true) }
        if (alreadyClosed) return ClosingPreview(periodKey, 0.0, 0.0, 0.0, emptyList(), true)
        val accounts = accountsWithoutBalances(snapshot).associateBy { it.code }
        // periodKey is matched as a date prefix, so a year-month selects that month and a shorter
        // prefix selects more.
        val lines = effectiveJournals(snapshot)
            .filter { it.entryDate.startsWith(periodKey) && !it.sourceModule.contains("AccountingClosing", true) }
            .flatMap { it.lines }
        // Grouping by code and name means one code posted under two names gets two closing lines.
        val grouped = lines.groupBy { it.accountCode to it.accountName }
        val closingLines = mutableListOf<JournalEntryLine>()
        var totalRevenue = 0.0
        var totalExpenses = 0.0
        grouped.forEach { (key, values) ->
            val account = accounts[key.first] ?: return@forEach
            val type = canonicalType(account.type)
            val debit = values.sumOf { it.debit }
            val credit = values.sumOf { it.credit }
            when (type) {
                "إيرادات" -> {
                    val balance = credit - debit
                    totalRevenue += balance
                    when {
                        // A revenue account is closed on the side opposite its balance. For
                        // example, revenue credit 1000 and expense debit 700 close as debit
                        // revenue 1000, credit expense 700 and credit 3100 300, which balances.
                        balance > 0.0001 -> closingLines += JournalEntryLine(key.first, key.second, balance, 0.0, "الإقفال", "إقفال إيرادات $periodKey")
                        balance < -0.0001 -> closingLines += JournalEntryLine(key.first, key.second, 0.0, -balance, "الإقفال", "إقفال إيرادات $periodKey")
                    }
                }
                "مصروفات" -> {
                    val balance = debit - credit
                    // Balances within 0.0001 of zero still count toward the totals, but no line is
                    // written for them.
                    totalExpenses += balance
                    when {
                        balance > 0.0001 -> closingLines += JournalEntryLine(key.first, key.second, 0.0, balance, "الإقفال", "إقفال مصروفات $periodKey")
                        balance < -0.0001 -> closingLines += JournalEntryLine(key.first, key.second, -balance, 0.0, "الإقفال", "إقفال مصروفات $periodKey")
                    }
                }
            }
        }
        val net = totalRevenue - totalExpenses
        when {
            // A profit is credited to 3100 and a loss is debited to it, which brings the closing
            // lines into balance.
            net > 0.0001 -> closingLines += JournalEntryLine("3100", "الأرباح المحتجزة", 0.0, net, "الإقفال", "نتيجة $periodKey")
            net < -0.0001 -> closingLines += JournalEntryLine("3100", "الأرباح المحتجزة", -net, 0.0, "الإقفال", "نتيجة $periodKey")
        }
        return ClosingPreview(periodKey, totalRevenue, totalExpenses, net, closingLines, false)
    }

    /**
     * Unlike accounts(), this keeps every non-blank journal code and adds the standard accounts
     * only where the chart lacks them. It never attaches balances.
     */
    private fun accountsWithoutBalances(snapshot: NativeErpSnapshot): List<ChartAccount> {
        val source = snapshot.chartOfAccounts.ifEmpty { OdooChartCatalog.items }
        val byCode = source.associateBy { it.code }.toMutableMap()
        standardAccounts.forEach { byCode.putIfAbsent(it.code, it) }
        effectiveJournals(snapshot).flatMap { it.lines }.forEach { line ->
            if (line.accountCode.isBlank() || line.accountCode in byCode) return@forEach
            val type = inferType(line.accountCode)
            byCode[line.accountCode] = ChartAccount(
                line.accountCode,
                line.accountName.ifBlank { "حساب ${line.accountCode}" },
                "",
                type,
                if (canonicalType(type) in setOf("التزامات", "حقوق ملكية", "إيرادات")) "دائن" else "مدين",
                inferParent(line.accountCode, canonicalType(type)),
                true
            )
        }
        return byCode.values.toList()
    }

    /**
     * Merges spellings with and without the definite article, and maps cost-of-sales and
     * closing/report groups to expenses. Unknown types come back trimmed and are ignored by the
     * statements.
     */
    private fun canonicalType(raw: String): String = when (raw.trim()) {
        "التزامات", "الالتزامات" -> "التزامات"
        "حقوق ملكية", "حقوق الملكية" -> "حقوق ملكية"
        "أصول", "الأصول" -> "أصول"
        "مصروفات", "المصروفات", "تكلفة المبيعات" -> "مصروفات"
        "إيرادات", "الإيرادات" -> "إيرادات"
        "حسابات إقفال وتقارير" -> "مصروفات"
        else -> raw.trim()
    }

    /**
     * Codes that are empty or do not start with a digit from 1 to 9 default to assets.
     */
    private fun inferType(code: String): String = when (code.firstOrNull()) {
        '1' -> "أصول"
        '2' -> "التزامات"
        '3' -> "حقوق ملكية"
        '5', '6', '7', '8', '9' -> "مصروفات"
        '4' -> "إيرادات"
        else -> "أصول"
    }

    /**
     * Single characters and top-level codes such as 4000 or 2000 have no parent. Asset, liability
     * and equity codes hang under their top-level account, and revenue and expense codes get none.
     */
    private fun inferParent(code: String, type: String): String? = when {
        code.length <= 1 -> null
        code.length == 4 && code.endsWith("000") -> null
        type == "أصول" -> "1000"
        type == "التزامات" -> "2000"
        type == "حقوق ملكية" -> "3000"
        else -> null
    }

    /**
     * Picks the longest chart code that is a strict prefix. For example, "101001" with charts 1000
     * and 1010 gives 1010.
     */
    private fun inferParentFromVisibleChart(code: String, accounts: List<ChartAccount>): String? =
        accounts.filter { code.startsWith(it.code) && it.code.length < code.length }.maxByOrNull { it.code.length }?.code

    // Depth of the parent chain; stops at a blank parent or a repeated code
    private fun inferLevel(code: String, accounts: List<ChartAccount>): Int {
        var level = 1
        var parent = inferParentFromVisibleChart(code, accounts)
        val byCode = accounts.associateBy { it.code }
        val seen = linkedSetOf<String>()
        // The first parent is found by prefix, and later parents come from parentCode fields. For
        // example, "101001" goes to 1010, then 1000, then null, giving level 3. seen.add returns
        // false on a repeated code, which ends a cycle.
        while (!parent.isNullOrBlank() && seen.add(parent)) {
            level++
            parent = byCode[parent]?.parentCode
        }
        return level
    }

    /**
     * Orders balance-sheet sections. Revenue, expense and any other section share rank 3.
     */
    internal fun sectionOrder(section: String): Int = when (section) {
        "أصول" -> 0
        "التزامات" -> 1
        "حقوق ملكية" -> 2
        else -> 3
    }
}
