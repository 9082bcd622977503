/*
 * Carries a computed budget's goods quantity and value, its installment costs and its monthly
 * payments.
 */
package com.pelbevex.erp.feature.commercial

data class BudgetResult(
    val quantity: Double,
    val value: Double,
    val installments: List<InstallmentCost>,
    val payments: List<MonthPayment>,
) {
    /**
     * Sums the installment totals.
     */
    val total: Double get() = installments.sumOf { it.total }
    /** كل مصروف غير سعر البضاعة */
    val expenses: Double get() = total - value
}
