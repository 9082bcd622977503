/*
 * Holds one ledger posting row, with amounts as Double and dates and codes as plain strings.
 */
package com.pelbevex.erp.data.model

data class LedgerLine(
    val entryNo: String,
    val entryDate: String,
    val accountCode: String,
    val accountName: String,
    val description: String,
    val referenceNo: String,
    val debit: Double,
    val credit: Double,
    val runningBalance: Double,
)
