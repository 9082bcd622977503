/*
 * One column of a report table: its header, its share of the table width and its alignment.
 */
package com.pelbevex.erp.core.report

data class ReportColumn(val title: String, val weight: Float = 1f, val align: ReportAlign = ReportAlign.Text)
