/*
 * One printable report as PelbevexReportPdf lays it out: the header (title, subtitle, period and
 * filter chips), the KPI cards, the sections, closing notes and an optional signature block. code
 * prefixes the printed reference and the PDF's file name.
 */
package com.pelbevex.erp.core.report

data class PelbevexReport(
    val title: String,
    val subtitle: String = "",
    val period: String = "",
    val filters: List<String> = emptyList(),
    val kpis: List<ReportKpi> = emptyList(),
    val sections: List<ReportSection> = emptyList(),
    val notes: List<String> = emptyList(),
    val signatures: Boolean = false,
    val code: String = "RPT",
)
