/*
 * Holds one invoice's subtotal, expenses, expense rate and landed subtotal as a single value.
 */
package com.pelbevex.erp.data

data class PurchaseExpenseAnalysis(
    val invoiceNo: String,
    val supplierName: String,
    val subtotal: Double,
    val expenses: Double,
    val expenseRate: Double,
    val landedSubtotal: Double
)
