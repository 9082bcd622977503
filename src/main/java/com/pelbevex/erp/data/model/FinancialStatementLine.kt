/*
 * Holds one account's amount under a named statement section.
 */
package com.pelbevex.erp.data.model

data class FinancialStatementLine(
    val section: String,
    val accountCode: String,
    val accountName: String,
    val amount: Double
)
