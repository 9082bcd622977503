/*
 * Holds one supplier's aggregated figures: average cost, quantity, invoice count, return rate and
 * expense rate.
 */
package com.pelbevex.erp.ai

private data class SupplierOptionRaw(
    val code: String,
    val name: String,
    val avgCost: Double,
    val qty: Double,
    val invoices: Int,
    val returnRate: Double,
    val expenseRate: Double
)
