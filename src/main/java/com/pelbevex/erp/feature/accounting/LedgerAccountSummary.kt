/*
 * Holds one account's opening, debit, credit and closing totals with its entry count; lastDate may
 * be null.
 */
package com.pelbevex.erp.feature.accounting

import java.time.LocalDate

internal data class LedgerAccountSummary(
    val accountCode: String,
    val accountName: String,
    val openingBalance: Double,
    val debit: Double,
    val credit: Double,
    val closingBalance: Double,
    val entryCount: Int,
    val lastDate: LocalDate?,
)
