/*
 * A no-argument callback that, when invoked, stores its captured invoice into the shared preview
 * state and replaces any invoice already there.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.SalesInvoice

private class SetPreviewInvoiceAction(
    private val invoice: SalesInvoice,
    private val previewInvoice: MutableState<SalesInvoice?>
) : () -> Unit {
    override fun invoke() {
        previewInvoice.value = invoice
    }
}
