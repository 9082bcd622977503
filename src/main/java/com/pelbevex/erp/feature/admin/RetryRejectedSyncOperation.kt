/*
 * Retries one rejected sync operation for a tenant, then reloads that tenant's diagnostics and
 * rejected list into Compose state, reporting any failure's message through the error state.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RejectedSyncOperation
import com.pelbevex.erp.data.model.SyncDiagnostics
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.retryRejectedSyncOperation(
    graph: AppGraph,
    tenant: String,
    operation: RejectedSyncOperation,
    diagnostics: MutableState<SyncDiagnostics?>,
    rejected: MutableState<List<RejectedSyncOperation>>,
    error: MutableState<String?>,
) {
    // A throw at any step skips the later ones, leaving old values in place; error is set on
    // failure but never cleared here.
    runCatching {
        graph.nativeSyncRepository.retryRejectedOperation(tenant, operation.operationId)
        diagnostics.value = graph.nativeSyncRepository.diagnostics(tenant, true)
        rejected.value = graph.nativeSyncRepository.rejectedOperations(tenant)
    }.onFailure { error.value = it.message }
}
