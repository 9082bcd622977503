/*
 * Fills the sync center state for a tenant: diagnostics, rejected operations and, for owners only,
 * cloud diagnostics, each in its own failure-isolated step.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.CloudSyncCenterDiagnostics
import com.pelbevex.erp.data.model.RejectedSyncOperation
import com.pelbevex.erp.data.model.SyncDiagnostics
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadSyncCenter(
    owner: Boolean,
    graph: AppGraph,
    tenant: String,
    refreshRemoteHead: Boolean,
    diagnostics: MutableState<SyncDiagnostics?>,
    error: MutableState<String?>,
    rejected: MutableState<List<RejectedSyncOperation>>,
    cloudDiagnostics: MutableState<CloudSyncCenterDiagnostics?>,
) {
    // Only this step reports errors; success clears a stale one.
    runCatching { graph.nativeSyncRepository.diagnostics(tenant, refreshRemoteHead) }
        .onSuccess {
            diagnostics.value = it
            error.value = null
        }
        .onFailure { error.value = it.message }

    // Runs even if diagnostics failed; failure silently keeps the old list.
    runCatching { graph.nativeSyncRepository.rejectedOperations(tenant) }
        .onSuccess { rejected.value = it }

    // Non-owners never have cloudDiagnostics touched.
    if (!owner) return

    runCatching { graph.nativeSyncRepository.cloudSyncCenterDiagnostics() }
        .onSuccess { cloudDiagnostics.value = it }
}
