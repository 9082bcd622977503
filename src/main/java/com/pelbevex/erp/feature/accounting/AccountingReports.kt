/*
 * Small helpers shared by the accounting reports for amount text, numeric report columns and date
 * cells.
 */
package com.pelbevex.erp.feature.accounting

import com.pelbevex.erp.core.report.ReportAlign
import com.pelbevex.erp.core.report.ReportColumn
import com.pelbevex.erp.data.finance.FinFormat
import com.pelbevex.erp.data.finance.FinanceBook

internal fun a(v: Double): String = FinFormat.amount(v)
internal fun n(title: String, w: Float = 1f) = ReportColumn(title, w, ReportAlign.Number)
/**
 * When parseDate returns null, the first ten characters of the raw string are shown instead.
 */
internal fun day(raw: String): String = FinanceBook.parseDate(raw)?.let(FinFormat::date) ?: raw.take(10)
