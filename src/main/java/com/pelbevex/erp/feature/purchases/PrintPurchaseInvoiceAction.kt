/*
 * Prints one purchase invoice when called as a no-argument callback. Document info is built from
 * the buyer details, the current snapshot and the invoice. Without a template, the plain invoice
 * printer runs directly. Otherwise, template printing runs in the given scope and its outcome is
 * shown as a toast.
 */
package com.pelbevex.erp.feature.purchases

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.templates.printDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PrintPurchaseInvoiceAction(
    private val invoice: PurchaseInvoice,
    private val context: Context,
    private val scope: CoroutineScope,
    private val buyerCompanyName: String,
    private val buyerCompanyAddress: String,
    private val snapshot: MutableState<NativeErpSnapshot?>,
) : () -> Unit {

    override fun invoke() {
        val printInfo = purchaseDocumentInfo(
            buyerCompanyName = buyerCompanyName,
            buyerCompanyAddress = buyerCompanyAddress,
            snapshot = snapshot,
            invoice = invoice,
        )
        val template = printInfo.template

        if (template == null) {
            context.printPurchaseInvoice(invoice, printInfo)
            return
        }

        scope.launch {
            // A failure becomes its message, or an Arabic fallback if that is null, so the toast
            // always has text.
            val message = runCatching {
                printDocument(
                    context,
                    template,
                    printInfo.toPrintDoc(invoice),
                )
            }.getOrElse { error ->
                error.message ?: "تعذّرت الطباعة."
            }

            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}
