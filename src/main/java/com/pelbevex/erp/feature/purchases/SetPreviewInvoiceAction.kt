/*
 * Wraps one invoice in a no-argument callback that, when called, puts it into the shared preview
 * state.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.PurchaseInvoice

class SetPreviewInvoiceAction(
    private val invoice: PurchaseInvoice,
    private val previewInvoice: MutableState<PurchaseInvoice?>,
) : () -> Unit {

    override fun invoke() {
        previewInvoice.value = invoice
    }
}
