/*
 * Holds one period's revenue, expenses, net result, journal lines and posted flag.
 */
package com.pelbevex.erp.data.model

data class ClosingPreview(
    val periodKey: String,
    val revenue: Double,
    val expenses: Double,
    val netResult: Double,
    val lines: List<JournalEntryLine>,
    val alreadyPosted: Boolean
)
