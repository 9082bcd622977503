/*
 * Shares a report, and if sharing throws, shows the exception's message; a null message clears the
 * shown text.
 */
package com.pelbevex.erp.feature.accounting

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.report.PelbevexReport
import com.pelbevex.erp.core.report.shareReport

internal suspend fun shareReportWithMessage(context: Context, report: PelbevexReport, messageState: MutableState<String?>) {
    runCatching { shareReport(context, report) }.onFailure { messageState.value = it.message }
}
