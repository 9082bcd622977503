/*
 * Converts a sales quotation into a sales order and reports the outcome through the two Compose
 * states.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun convertSalesQuotation(
    graph: AppGraph,
    tenant: String,
    quotation: SalesQuotation,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>
) {
    runCatching {
        // Yields the created order with the updated snapshot; the success message joins the order
        // number, the quotation number and the snapshot's sync message.
        graph.nativeSyncRepository.convertSalesQuotationToOrder(tenant, quotation)
    }.fold(
        onSuccess = { (order, snapshot) ->
            snapshotState.value = snapshot
            messageState.value = "تم إنشاء أمر البيع ${order.orderNo} من ${quotation.quotationNo}. ${snapshot.syncMessage}"
        },
        onFailure = { messageState.value = it.message ?: "تعذر تحويل عرض السعر." }
    )
}
