/*
 * Wraps the rejected-operation retry in a busy flag for the UI, running the repository calls on
 * the IO dispatcher while the caller suspends.
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.RejectedSyncOperation
import com.pelbevex.erp.data.model.SyncDiagnostics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryWithBusyFlag(
    busy: MutableState<Boolean>,
    graph: AppGraph,
    tenant: String,
    operation: RejectedSyncOperation,
    diagnostics: MutableState<SyncDiagnostics?>,
    rejected: MutableState<List<RejectedSyncOperation>>,
    error: MutableState<String?>,
) {
    busy.value = true
    withContext(Dispatchers.IO) {
        // withContext supplies the CoroutineScope receiver the retry extension needs; the retry
        // catches its own failures, so the flag reset is reached after errors too.
        retryRejectedSyncOperation(graph, tenant, operation, diagnostics, rejected, error)
    }
    busy.value = false
}
