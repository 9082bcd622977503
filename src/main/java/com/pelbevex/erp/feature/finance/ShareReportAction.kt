/*
 * Holds a context and a report and, when invoked, hands them to shareReport; the runCatching
 * result is dropped, so an exception never reaches the caller.
 */
package com.pelbevex.erp.feature.finance

import android.content.Context
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.shareReport

/**
 * Shares the report through the system share sheet.
 */
internal class ShareReportAction(private val context: Context, private val report: PelbevexReport) {
    suspend operator fun invoke() {
        // Failures while sharing are ignored.
        runCatching { shareReport(context, report) }
    }
}
