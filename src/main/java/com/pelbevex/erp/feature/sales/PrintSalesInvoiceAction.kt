/*
 * Click action that prints one sales invoice. It first builds document info from the snapshot,
 * user and store profile, then takes one of two paths depending on whether that info carries a
 * template.
 */
package com.pelbevex.erp.feature.sales

import android.content.Context
import android.widget.Toast
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.OnlineStoreProfile
import com.pelbevex.erp.data.model.SalesInvoice
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.templates.printDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PrintSalesInvoiceAction(
    private val invoice: SalesInvoice,
    private val context: Context,
    private val scope: CoroutineScope,
    private val snapshot: NativeErpSnapshot,
    private val user: AuthUser?,
    private val storeProfile: OnlineStoreProfile?
) : () -> Unit {
    override fun invoke() {
        val info = documentInfo(snapshot, user, storeProfile, invoice)
        val template = info.template
        // With no template, printSalesInvoice runs synchronously in invoke; with one, the
        // suspending printDocument must run in the given scope.
        if (template == null) {
            printSalesInvoice(context, invoice, info)
        } else {
            scope.launch {
                val message = runCatching {
                    printDocument(context, template, toPrintDoc(info, invoice))
                }.fold({ it }, { it.message ?: "تعذّرت الطباعة." })
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
