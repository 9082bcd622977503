/*
 * Deletes a purchase order document for the tenant, then replaces the shared snapshot with the
 * repository's result or records the error message.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deletePurchaseOrder(
    graph: AppGraph,
    tenant: String,
    document: PurchaseOrderDocument,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
) {
    // The suspend call runs in the caller's coroutine, and exactly one state is written after it
    // completes.
    runCatching { graph.nativeSyncRepository.deletePurchaseOrder(tenant, document) }
        .onSuccess { snapshot ->
            snapshotState.value = snapshot
        }
        .onFailure { error ->
            messageState.value = error.message
        }
}
