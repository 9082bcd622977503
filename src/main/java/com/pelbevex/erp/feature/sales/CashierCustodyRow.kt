package com.pelbevex.erp.feature.sales

/**
 * تجميع مبيعات الكاشير: لكل مندوب، ما باعه وكيف تحصّل
 * (كاش — إلكتروني — آجل).
 */
internal data class CashierCustodyRow(
    val cashier: String,
    val invoicesCount: Int,
    val cashCollected: Double,
    val electronicCollected: Double,
    val creditOutstanding: Double,
    val cashReturns: Double,
    /** الكاش الذي ينبغي أن يُسلّمه المندوب */
    val expectedCustody: Double,
    val grossSales: Double
)
