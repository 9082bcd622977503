/*
 * Fetches one tenant's snapshot from the sync repository into a Compose state holder.
 */
package com.pelbevex.erp.feature.sustainability

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun loadSnapshot(
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot?>,
) {
    // Failures are swallowed, so the state then keeps its previous value.
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
        .onSuccess { snapshot ->
            snapshotState.value = snapshot
        }
}
