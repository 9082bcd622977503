/*
 * Carries one snapshot of financial dashboard figures: balance totals, working capital, trial
 * difference, journal counts and ratios.
 */
package com.pelbevex.erp.data

/**
 * Only the four ratio fields are nullable, so a ratio can be missing while every other figure is
 * always set.
 */
data class FinancialDashboardMetrics(
    val assets: Double,
    val liabilities: Double,
    val equity: Double,
    val revenue: Double,
    val expenses: Double,
    val netResult: Double,
    val cashAndBank: Double,
    val receivables: Double,
    val inventory: Double,
    val payables: Double,
    val workingCapital: Double,
    val trialDifference: Double,
    val officialJournalCount: Int,
    val derivedJournalCount: Int,
    val currentRatio: Double?,
    val liabilitiesToAssets: Double?,
    val grossMargin: Double?,
    val netMargin: Double?,
)
