/*
 * Posts a purchase return against an invoice. The repository yields the return document and a new
 * snapshot, and both are destructured on success. On failure only the message is set, and the
 * dialog stays open.
 */
package com.pelbevex.erp.feature.commercial

import com.pelbevex.erp.data.model.purchaseWarehouse
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun createPurchaseReturn(
    graph: AppGraph,
    tenant: String,
    invoiceNo: String,
    quantities: Map<String, Double>,
    reason: String,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    returnDialogState: MutableState<Boolean>,
) {
    runCatching {
        // Goods go back out of the warehouse that receives purchases.
        val warehouse = snapshotState.value?.warehouses.orEmpty().purchaseWarehouse()?.name.orEmpty()
        graph.nativeSyncRepository.createPurchaseReturn(tenant, invoiceNo, quantities, reason, warehouse)
    }.onSuccess { (document, snapshot) ->
        snapshotState.value = snapshot
        messageState.value = "تم ترحيل ${document.returnNo}. ${snapshot.syncMessage}"
        // Clearing this flag closes the return dialog.
        returnDialogState.value = false
    }.onFailure { error ->
        messageState.value = error.message ?: "تعذر إنشاء مرتجع الشراء."
    }
}
