/*
 * Shares a report as a PDF: PelbevexReportPdf writes it under the cache directory (issued by the
 * signed-in user, ReportIssuer.current()), and a chooser offers it through the app's FileProvider.
 * launchShareReport does the same from non-suspending UI code.
 */
@file:JvmName("ReportShareKt")

package com.pelbevex.erp.core.report

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun shareReport(context: Context, report: PelbevexReport) {
    val pdf = withContext(Dispatchers.IO) { PelbevexReportPdf.write(context, report, ReportIssuer.current()) }
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", pdf)
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, report.title)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(Intent.createChooser(send, report.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

fun launchShareReport(context: Context, report: PelbevexReport) {
    CoroutineScope(Dispatchers.Main).launch { runCatching { shareReport(context, report) } }
}
