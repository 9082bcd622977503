/*
 * Pairs a ledger line with its running balance, source module and status.
 */
package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.data.model.LedgerLine

internal data class LedgerDetailedRow(
    val line: LedgerLine,
    val runningBalance: Double,
    val sourceModule: String,
    val status: String,
)
