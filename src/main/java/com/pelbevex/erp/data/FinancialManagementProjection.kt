/*
 * Reduces one snapshot to a single set of dashboard figures by calling the accounting projection's
 * balance sheet, income statement, trial balance, ratio and journal views. Section totals sum the
 * lines whose section label matches exactly. Named account balances are read from the trial
 * balance, with the sign set by the account's normal side. Ratios are looked up by their display
 * name. Nothing is cached, so every call recomputes from the snapshot.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.data.model.TrialBalanceLine
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlin.math.abs

object FinancialManagementProjection {
    fun dashboard(snapshot: NativeErpSnapshot): FinancialDashboardMetrics {
        val balance = AccountingProjection.balanceSheet(snapshot)
        val income = AccountingProjection.incomeStatement(snapshot)
        val trial = AccountingProjection.trialBalance(snapshot)
        // If two ratios share a name, associateBy keeps the last one. A name that is missing gives
        // a null metric, not zero.
        val ratios = AccountingProjection.financialRatios(snapshot).associateBy { it.name }
        val assets = balance.filter { it.section == "أصول" }.sumOf { it.amount }
        val liabilities = balance.filter { it.section == "التزامات" }.sumOf { it.amount }
        val equity = balance.filter { it.section == "حقوق ملكية" }.sumOf { it.amount }
        val revenue = income.filter { it.section == "الإيرادات" }.sumOf { it.amount }
        // A section with no matching lines sums to 0.0.
        val expenses = income.filter { it.section == "المصروفات" }.sumOf { it.amount }
        // Asset accounts under "12" are left out of current assets.
        val currentAssets = balance.filter {
            it.section == "أصول" && !it.accountCode.startsWith("12")
        }.sumOf { it.amount }
        // Working capital is current assets minus all liabilities; for example, 500 minus 300
        // gives 200. The trial-balance difference is the absolute gap between total movement
        // debits and credits, and it is zero when they match.
        return FinancialDashboardMetrics(
            assets = assets,
            liabilities = liabilities,
            equity = equity,
            revenue = revenue,
            expenses = expenses,
            netResult = revenue - expenses,
            // Codes of the default chart (AccountingProjection): 1010 cash/bank, 1020 customers,
            // 1100 inventory.
            cashAndBank = debitBalance(trial, "1010"),
            receivables = debitBalance(trial, "1020"),
            inventory = debitBalance(trial, "1100"),
            payables = creditBalance(trial, "2010"),
            workingCapital = currentAssets - liabilities,
            trialDifference = abs(
                trial.sumOf { it.movementDebit } - trial.sumOf { it.movementCredit }
            ),
            officialJournalCount = snapshot.journalEntries.size,
            derivedJournalCount = AccountingProjection.effectiveJournals(snapshot).count {
                // One match is enough: either the status contains the label in any letter case, or
                // the source module starts with "Derived/".
                it.status.contains("مشتق", ignoreCase = true) ||
                    it.sourceModule.startsWith("Derived/", ignoreCase = true)
            },
            currentRatio = ratios["نسبة التداول"]?.value,
            liabilitiesToAssets = ratios["نسبة الالتزامات إلى الأصول"]?.value,
            grossMargin = ratios["هامش مجمل الربح"]?.value,
            netMargin = ratios["هامش صافي الربح"]?.value,
        )
    }

    /**
     * Uses the first line with exactly this code and returns 0.0 if there is none. Debit 800 and
     * credit 200 give 600; a credit-heavy account comes out negative.
     */
    private fun debitBalance(trial: List<TrialBalanceLine>, code: String): Double {
        val line = trial.firstOrNull { it.accountCode == code }
        return if (line == null) 0.0 else line.balanceDebit - line.balanceCredit
    }

    /**
     * This mirrors debitBalance: credit 900 and debit 100 report 800.
     */
    private fun creditBalance(trial: List<TrialBalanceLine>, code: String): Double {
        val line = trial.firstOrNull { it.accountCode == code }
        return if (line == null) 0.0 else line.balanceCredit - line.balanceDebit
    }
}
