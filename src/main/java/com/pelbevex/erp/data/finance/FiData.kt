/*
 * Bundles a dated finance snapshot: month labels with per-month revenue, expense, net and cash
 * arrays, current and previous totals and cash, position, and expense slices.
 */
package com.pelbevex.erp.data.finance

import java.time.LocalDate

class FiData(
    val from: LocalDate, val to: LocalDate,
    val months: List<String>, val monthRevenue: DoubleArray, val monthExpenses: DoubleArray,
    val monthNet: DoubleArray, val monthCash: DoubleArray,
    val current: FinTotals, val previous: FinTotals, val cash: Double, val cashPrevious: Double,
    val position: FinPosition, val expenseSlices: List<Slice>,
)
