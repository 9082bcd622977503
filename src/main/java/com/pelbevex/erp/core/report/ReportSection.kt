/*
 * Models the three kinds of report block (labelled facts, a titled table with columns and rows,
 * and free text) as a sealed hierarchy, so a when over them can be exhaustive.
 */
package com.pelbevex.erp.core.report

sealed class ReportSection {
    data class Facts(val title: String, val facts: List<Pair<String, String>>) : ReportSection()

    data class Table(
        val title: String,
        val columns: List<ReportColumn>,
        val rows: List<ReportRow>,
        val note: String = "",
        val empty: String = "لا توجد بيانات في هذا القسم.",
    ) : ReportSection()

    data class Paragraph(val title: String, val text: String) : ReportSection()
}
