/*
 * Turns a sales invoice into a printable document: the company, seller and customer details
 * (documentInfo), the print document (toPrintDoc), printing without a saved template
 * (printSalesInvoice), and the PDF that is shared or attached to a message.
 */
package com.pelbevex.erp.feature.sales

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.printers.PrinterEngine
import com.pelbevex.erp.feature.templates.PrintDoc
import com.pelbevex.erp.feature.templates.companyBrand
import com.pelbevex.erp.feature.templates.documentHtml
import com.pelbevex.erp.feature.templates.documentPdf
import com.pelbevex.erp.feature.templates.templateFor
import com.pelbevex.erp.feature.templates.toPrintDoc
import com.pelbevex.erp.feature.templates.withBrand
import java.io.File

/**
 * Document type name passed to templateFor to find the saved sales invoice template; the print,
 * PDF and message paths all use it.
 */
private const val SALES_INVOICE_TYPE = "فاتورة مبيعات"

/**
 * Collects the header details of an invoice. Each field takes the first non-blank source, so a
 * missing snapshot, profile or user only narrows the choices.
 */
fun documentInfo(
    snapshot: NativeErpSnapshot?,
    user: AuthUser?,
    storeProfile: OnlineStoreProfile?,
    invoice: SalesInvoice,
): SalesInvoiceDocumentInfo {
    // Computed once and used both for the name and address fallbacks and as the brand applied in
    // toPrintDoc.
    val brand = companyBrand(snapshot)
    // The customer is matched by code. A null snapshot or no match leaves the customer tax number
    // empty.
    val customer = snapshot?.customers.orEmpty().firstOrNull { it.code == invoice.customerCode }
    // Company name: brand name, else store name, else the user's company, with blank counting as
    // missing. The address falls back to the invoice branch, and the seller to the cashier, then
    // the user's full name.
    return SalesInvoiceDocumentInfo(
        companyName = brand?.name?.ifBlank { null } ?: storeProfile?.storeName?.ifBlank { null } ?: user?.companyName.orEmpty(),
        companyAddress = brand?.address.orEmpty().ifBlank { invoice.branch },
        sellerName = invoice.cashier.ifBlank { user?.fullName.orEmpty() },
        sellerNumber = brand?.taxNumber.orEmpty(),
        customerTaxNumber = customer?.taxNumber.orEmpty(),
        customerNumber = invoice.customerCode,
        template = templateFor(snapshot, SALES_INVOICE_TYPE),
        brand = brand,
    )
}

/**
 * Builds the template document from the invoice with these header fields, then lays the brand over
 * it. A null brand is passed through to withBrand.
 */
fun toPrintDoc(info: SalesInvoiceDocumentInfo, invoice: SalesInvoice): PrintDoc =
    invoice.toPrintDoc(info.companyName, info.companyAddress, info.customerTaxNumber, info.sellerName).withBrand(info.brand)

/** Prints through the system print dialog with the standard sales invoice layout. */
fun printSalesInvoice(context: Context, invoice: SalesInvoice, info: SalesInvoiceDocumentInfo) {
    // Uses the saved template when documentInfo found one, otherwise templateFor with no snapshot.
    val template = info.template ?: templateFor(null, SALES_INVOICE_TYPE)
    // The print job is named after the invoice number, so each printed invoice shows as its own
    // job.
    PrinterEngine.printHtml(context, "INV-${invoice.invoiceNo}", documentHtml(context, template, toPrintDoc(info, invoice)))
}

/**
 * Uses the same template fallback as printing, so the PDF and the printout come from one layout.
 */
suspend fun createSalesInvoicePdf(context: Context, invoice: SalesInvoice, info: SalesInvoiceDocumentInfo): File =
    documentPdf(context, info.template ?: templateFor(null, SALES_INVOICE_TYPE), toPrintDoc(info, invoice))

fun shareSalesInvoicePdf(context: Context, invoice: SalesInvoice, pdf: File) {
    // The authority must equal a FileProvider declared for this package, and the file must sit
    // under one of its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", pdf)
    // The read grant lets the receiving app open the content URI without access to app storage.
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, "فاتورة ${invoice.invoiceNo}")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // FLAG_ACTIVITY_NEW_TASK allows starting the chooser from a context that is not an activity.
    context.startActivity(Intent.createChooser(send, "مشاركة الفاتورة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The invoice PDF that an automatic message attaches (messaging/InvoiceAttachment). */
suspend fun salesInvoicePdfForMessage(context: Context, invoice: SalesInvoice, company: String, taxNo: String): File {
    // Built without a snapshot, user or store profile, so there is no brand and the template is
    // always the templateFor(null, …) one. The seller number is left empty.
    val info = SalesInvoiceDocumentInfo(company, invoice.branch, invoice.cashier, "", taxNo, invoice.customerCode, templateFor(null, SALES_INVOICE_TYPE))
    // Goes through the same PDF path as sharing, so the attachment matches a shared invoice except
    // for the header fields.
    return createSalesInvoicePdf(context, invoice, info)
}
