/*
 * Holds income totals and derives each profit level from the one before it.
 */
package com.pelbevex.erp.data.finance

/** إجماليات قائمة الدخل واقعياً من الحركات. */
data class FinTotals(
    val revenue: Double,       // + مبيعات
    val otherRevenue: Double,  // إيرادات أخرى خارج الإجمالي
    val cost: Double,
    val opex: Double,
    val otherExpense: Double,  // + مصروفات أخرى
) {
    val gross: Double get() = revenue - cost
    val operating: Double get() = gross - opex
    /**
     * Revenue 1000, cost 600, opex 150, other revenue 20 and other expense 30 give gross 400,
     * operating 250 and net 240.
     */
    val net: Double get() = operating + otherRevenue - otherExpense
    val expenses: Double get() = cost + opex + otherExpense
}
