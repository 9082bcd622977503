/*
 * Removes a purchase requisition via the sync repository; nothing is returned, so the caller sees
 * the result only through the two mutable states.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseRequisition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deletePurchaseRequisition(
    graph: AppGraph,
    tenant: String,
    requisition: PurchaseRequisition,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
) {
    // messageState receives null when the caught exception has no message.
    runCatching { graph.nativeSyncRepository.deletePurchaseRequisition(tenant, requisition) }
        .onSuccess { snapshot ->
            snapshotState.value = snapshot
        }
        .onFailure { error ->
            messageState.value = error.message
        }
}
