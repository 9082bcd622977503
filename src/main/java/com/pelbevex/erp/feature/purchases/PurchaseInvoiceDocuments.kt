/*
 * Turns a purchase invoice into a printable document: the buyer and supplier details
 * (purchaseDocumentInfo), the print document, printing without a saved template, and the PDF
 * that is shared.
 */
package com.pelbevex.erp.feature.purchases

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.model.PurchaseInvoice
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
 * Prepares a purchase invoice for printing or sharing. purchaseDocumentInfo reads the current
 * snapshot once to get the company brand, the supplier's tax number and the saved template for
 * this document type. toPrintDoc then turns the invoice and that info into a branded PrintDoc.
 * Printing and PDF creation both render that PrintDoc with the saved template, or with the
 * standard one when none is saved. The PDF file that comes back is what sharePurchaseInvoicePdf
 * sends. The constant is the document type under which templates are looked up and saved.
 */
private const val PURCHASE_INVOICE_TYPE = "فاتورة شراء"

internal fun productName(p: Product): String = p.arabicName.ifBlank { p.englishName.ifBlank { p.code } }

internal fun purchaseDocumentInfo(
    buyerCompanyName: String,
    buyerCompanyAddress: String,
    snapshot: MutableState<NativeErpSnapshot?>,
    invoice: PurchaseInvoice,
): PurchaseInvoiceDocumentInfo {
    val current = snapshot.value
    val brand = companyBrand(current)
    // The supplier is matched by code. When the snapshot is null or no supplier matches, the
    // printed tax number is empty.
    val supplier = current?.suppliers.orEmpty().firstOrNull { it.code == invoice.supplierCode }
    // A brand value is used unless it is blank. For example, a brand with a name but an empty
    // address prints the brand name with the buyer address passed in.
    return PurchaseInvoiceDocumentInfo(
        companyName = brand?.name?.ifBlank { null } ?: buyerCompanyName,
        companyAddress = brand?.address?.ifBlank { null } ?: buyerCompanyAddress,
        supplierTaxNumber = supplier?.taxNumber.orEmpty(),
        supplierNumber = invoice.supplierCode,
        template = templateFor(current, PURCHASE_INVOICE_TYPE),
        brand = brand,
    )
}

internal fun PurchaseInvoiceDocumentInfo.toPrintDoc(invoice: PurchaseInvoice): PrintDoc =
    invoice.toPrintDoc(companyName, companyAddress, supplierTaxNumber).withBrand(brand)

/**
 * Calling templateFor with a null snapshot gives the standard layout, used when no template was
 * found for the tenant.
 */
private fun PurchaseInvoiceDocumentInfo.templateOrStandard(): DocumentTemplate = template ?: templateFor(null, PURCHASE_INVOICE_TYPE)

/** Prints through the system print dialog with the standard purchase invoice layout. */
internal fun Context.printPurchaseInvoice(invoice: PurchaseInvoice, info: PurchaseInvoiceDocumentInfo) {
    PrinterEngine.printHtml(this, "PUR-${invoice.invoiceNo}", documentHtml(this, info.templateOrStandard(), info.toPrintDoc(invoice)))
}

internal suspend fun Context.createPurchaseInvoicePdf(invoice: PurchaseInvoice, info: PurchaseInvoiceDocumentInfo): File =
    documentPdf(this, info.templateOrStandard(), info.toPrintDoc(invoice))

internal fun Context.sharePurchaseInvoicePdf(invoice: PurchaseInvoice, pdf: File) {
    // The authority must match the FileProvider the app declares under packageName plus
    // ".fileprovider", or getUriForFile throws.
    val uri = FileProvider.getUriForFile(this, packageName + ".fileprovider", pdf)
    val send = Intent(Intent.ACTION_SEND)
        .setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, uri)
        .putExtra(Intent.EXTRA_SUBJECT, "فاتورة شراء ${invoice.invoiceNo}")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant lets the chosen app open the content URI. NEW_TASK lets this start from a
    // Context that is not an Activity.
    startActivity(Intent.createChooser(send, "مشاركة فاتورة الشراء").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
