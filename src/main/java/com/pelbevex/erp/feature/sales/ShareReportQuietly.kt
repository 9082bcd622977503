/*
 * Shares a report through shareReport but catches every Throwable, so a failed share never reaches
 * the caller and simply does nothing.
 */
package com.pelbevex.erp.feature.sales

import android.content.Context

import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.shareReport

/** يشارك التقرير ويتجاهل أي فشل في المشاركة. */
suspend fun shareReportQuietly(context: Context, report: PelbevexReport) {
    try {
        shareReport(context, report)
    } catch (_: Throwable) {
        // يُتجاهل الفشل.
    }
}
