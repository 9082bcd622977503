/*
 * One cash flow row holding its inflow, its outflow and the balance carried after it.
 */
package com.pelbevex.erp.data.model

data class CashFlowLine(
    val entryDate: String,
    val referenceNo: String,
    val description: String,
    val category: String,
    val inflow: Double,
    val outflow: Double,
    val runningBalance: Double
)
