/*
 * Holds one headline figure as display text, with an optional tone and note.
 */
package com.pelbevex.erp.core.report

data class ReportKpi(
    val label: String,
    val value: String,
    val tone: ReportTone = ReportTone.Normal,
    val note: String = "",
)
