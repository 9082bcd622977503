/*
 * Lists the ledger view choices, each with an Arabic display label.
 */
package com.pelbevex.erp.feature.accounting

private enum class LedgerViewMode(val label: String) {
    Detailed("الحركات"),
    Summary("الملخص"),
    Period("ملخص الفترة"),
}
