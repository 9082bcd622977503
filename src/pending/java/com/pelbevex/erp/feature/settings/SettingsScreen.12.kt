/*
 * Reloads the sync snapshot for a tenant in a coroutine, writing the result into Compose state and
 * holding a refreshing flag up while the load runs.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Refresh action of the sync card: starts a background reload of the sync snapshot,
// but only once a tenant is set.
private fun refreshSyncCard(
    tenant: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    graph: AppGraph,
    snapshot: MutableState<SyncSnapshot?>,
) {
    if (!tenant.isBlank()) {
        scope.launch {
            refreshing.value = true
            try {
                snapshot.value = graph.loadSyncSnapshot(tenant)
            } finally {
                // Clearing the flag in finally means a failed load still ends the refreshing
                // state, and the snapshot keeps its previous value.
                refreshing.value = false
            }
        }
    }
}
