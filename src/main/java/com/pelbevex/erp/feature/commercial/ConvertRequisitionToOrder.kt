/*
 * Converts a requisition into an order for the chosen supplier through the repository and mirrors
 * the result in Compose state.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun convertRequisitionToOrder(
    graph: AppGraph,
    tenant: String,
    requisition: PurchaseRequisition,
    supplier: Supplier,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    requisitionToConvert: MutableState<PurchaseRequisition?>
) {
    val result = runCatching {
        graph.nativeSyncRepository.convertPurchaseRequisitionToOrder(tenant, requisition, supplier)
    }
    // The message joins the new order number, the source request number and the snapshot's sync
    // message. Clearing the pending requisition only on success keeps it set after a failure.
    result.fold(onSuccess = { (doc, snap) ->
        snapshotState.value = snap
        messageState.value = "تم إنشاء ${doc.orderNo} من ${requisition.requestNo}. ${snap.syncMessage}"
        requisitionToConvert.value = null
    }, onFailure = { err ->
        messageState.value = err.message ?: "تعذر تحويل طلب الشراء."
    })
}
