/*
 * Lists the ledger period choices, each with an Arabic display label.
 */
package com.pelbevex.erp.feature.accounting

private enum class LedgerPeriodMode(val label: String) {
    Today("اليوم"),
    Week("الأسبوع"),
    Month("الشهر"),
    Quarter("ربع سنوي"),
    Year("السنة"),
    Ytd("حتى تاريخه"),
    Custom("فترة مخصصة"),
}
