/*
 * Prints a sales invoice with a document template and always shows a short toast with the outcome,
 * whether printing returned normally or threw.
 */
package com.pelbevex.erp.feature.sales

import android.content.Context
import android.widget.Toast
import com.pelbevex.erp.data.model.DocumentTemplate
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.feature.templates.printDocument

internal suspend fun printSalesInvoicePreview(
    context: Context,
    template: DocumentTemplate,
    info: SalesInvoiceDocumentInfo,
    invoice: SalesInvoice
) {
    // On success, the value printDocument returns is the toast text; on failure, the exception's
    // message is used, or a fixed fallback when that message is null.
    val message = runCatching { printDocument(context, template, toPrintDoc(info, invoice)) }
        .fold({ it }, { it.message ?: "تعذّرت الطباعة." })
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}
