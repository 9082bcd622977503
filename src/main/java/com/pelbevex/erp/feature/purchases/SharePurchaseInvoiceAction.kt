/*
 * Shares one purchase invoice as a PDF when called as a no-argument callback. Document info is
 * built right away from the buyer details, the snapshot and the invoice. PDF creation then runs in
 * the given scope, and only a created file reaches the share step.
 */
package com.pelbevex.erp.feature.purchases

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.PurchaseInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SharePurchaseInvoiceAction(
    private val invoice: PurchaseInvoice,
    private val scope: CoroutineScope,
    private val buyerCompanyName: String,
    private val buyerCompanyAddress: String,
    private val snapshot: MutableState<NativeErpSnapshot?>,
    private val context: Context,
    private val message: MutableState<String?>,
) : () -> Unit {

    override fun invoke() {
        val printInfo = purchaseDocumentInfo(
            buyerCompanyName = buyerCompanyName,
            buyerCompanyAddress = buyerCompanyAddress,
            snapshot = snapshot,
            invoice = invoice,
        )
        scope.launch {
            // Only PDF creation is inside runCatching. Its failure goes to the message state, with
            // an Arabic fallback when the error has no message.
            runCatching {
                context.createPurchaseInvoicePdf(invoice, printInfo)
            }.onSuccess { file ->
                context.sharePurchaseInvoicePdf(invoice, file)
            }.onFailure { error ->
                message.value = error.message ?: "تعذرت مشاركة فاتورة الشراء."
            }
        }
    }
}
