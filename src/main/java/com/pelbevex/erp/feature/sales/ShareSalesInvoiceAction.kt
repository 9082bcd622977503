/*
 * Click action that shares a sales invoice as a PDF. It builds document info synchronously, then
 * creates the PDF inside a coroutine and passes the result to the share helper.
 */
package com.pelbevex.erp.feature.sales

import android.content.Context
import android.widget.Toast
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ShareSalesInvoiceAction(
    private val invoice: SalesInvoice,
    private val scope: CoroutineScope,
    private val snapshot: NativeErpSnapshot,
    private val user: AuthUser?,
    private val storeProfile: OnlineStoreProfile?,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val info = documentInfo(snapshot, user, storeProfile, invoice)
        scope.launch {
            // Only PDF creation is inside the catch. Sharing runs only after success, and any
            // failure shows a long toast with the error message or a fixed fallback.
            runCatching { createSalesInvoicePdf(context, invoice, info) }
                .onSuccess { sharePdf -> shareSalesInvoicePdf(context, invoice, sharePdf) }
                .onFailure { error ->
                    Toast.makeText(
                        context,
                        error.message ?: "تعذر إنشاء ملف PDF للفاتورة.",
                        Toast.LENGTH_LONG
                    ).show()
                }
        }
    }
}
