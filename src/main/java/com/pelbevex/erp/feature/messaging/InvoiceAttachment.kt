/*
 * Builds an invoice PDF from locally cached data and wraps it in a share intent aimed at a
 * WhatsApp package. Callers run file first, which gives null when the invoice can't be found in
 * the tenant's cached snapshot. Only then do they pass the File to intent, which exposes it
 * through the app's FileProvider authority and grants the target package read access.
 */
package com.pelbevex.erp.feature.messaging

import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.sales.salesInvoicePdfForMessage
import java.io.File

/**
 * Invoice attachment for messages. [file] resolves the invoice + customer tax number from the
 * cached tenant snapshot and builds the PDF with [salesInvoicePdfForMessage]; [intent] is the
 * ACTION_SEND that shares the PDF into the given WhatsApp package.
 */
object InvoiceAttachment {
    /** Build the PDF for [invoiceNo]; null if it can't be resolved from the local snapshot. */
    suspend fun file(context: Context, graph: AppGraph, tenant: String, company: String, invoiceNo: String): File? {
        // A blank number returns null before the snapshot is read.
        if (invoiceNo.isBlank()) return null
        val snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
        // The first invoice with a matching number is used, and a missing invoice gives null.
        val inv = snapshot.salesInvoices.firstOrNull { it.invoiceNo == invoiceNo } ?: return null
        // An unknown customer or absent tax number gives an empty tax number, so the PDF is still
        // built.
        val taxNo = snapshot.customers.firstOrNull { it.code == inv.customerCode }?.taxNumber.orEmpty()
        return salesInvoicePdfForMessage(context, inv, company, taxNo)
    }

    /** ACTION_SEND for the PDF → WhatsApp, addressed to [phone]'s chat via the `jid` extra, with
     *  [caption] as text when not blank. Targets [pkg] explicitly with `setPackage`; the
     *  content-URI ClipData + READ grant let that app read the file from the provider. */
    fun intent(context: Context, file: File, phone: String, caption: String, pkg: String): Intent {
        // The authority is the app's package name plus ".fileprovider". getUriForFile throws if
        // the file lies outside the provider's configured paths.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        // A failed explicit grant is ignored because the flags and ClipData below also carry the
        // read grant.
        runCatching { context.grantUriPermission(pkg, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            if (caption.isNotBlank()) putExtra(Intent.EXTRA_TEXT, caption)
            // WhatsApp chat id for the number.
            putExtra("jid", phone + "@s.whatsapp.net")
            setPackage(pkg)
            // Grant flags apply to URIs held in ClipData, so placing the URI here ties read access
            // to the shared stream.
            clipData = ClipData.newRawUri(file.name, uri)
            // NEW_TASK lets the intent start from a non-Activity context.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
