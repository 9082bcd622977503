/*
 * One table row of preformatted cell strings, plus a style and an indent level.
 */
package com.pelbevex.erp.core.report

data class ReportRow(
    val cells: List<String>,
    val style: RowStyle = RowStyle.Normal,
    val indent: Int = 0,
)
