/*
 * Deletes a sales quotation through the sync repository, then stores either the returned snapshot
 * or the error message in the caller's Compose state.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SalesQuotation
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteSalesQuotation(
    graph: AppGraph,
    tenant: String,
    quotation: SalesQuotation,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
) {
    // Repository exceptions are caught here and not rethrown; on failure, snapshotState keeps its
    // previous value.
    runCatching { graph.nativeSyncRepository.deleteSalesQuotation(tenant, quotation) }
        .onSuccess { snapshot ->
            snapshotState.value = snapshot
        }
        .onFailure { error ->
            messageState.value = error.message
        }
}
