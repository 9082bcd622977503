/*
 * Holds one journal draft line; amounts stay strings, defaulting to empty.
 */
package com.pelbevex.erp.feature.accounting

internal data class JournalDraftLine(
    val accountCode: String = "",
    val debit: String = "",
    val credit: String = "",
    val costCenter: String = "عام",
    val description: String = "",
)
