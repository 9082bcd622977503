/*
 * Deletes a sales order for the tenant and pushes the outcome into Compose state: the new snapshot
 * or the failure's message.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SalesOrder
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteSalesOrder(
    graph: AppGraph,
    tenant: String,
    order: SalesOrder,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
) {
    // A successful delete does not touch messageState, so an earlier error message persists.
    runCatching { graph.nativeSyncRepository.deleteSalesOrder(tenant, order) }
        .onSuccess { snapshot ->
            snapshotState.value = snapshot
        }
        .onFailure { error ->
            messageState.value = error.message
        }
}
