/*
 * Loads the tenant's native ERP snapshot once and stores it into the given Compose state.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun loadArchStudioSnapshot(
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot>
) {
    // A thrown failure is swallowed, so the state keeps its previous snapshot.
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
        .onSuccess { snapshotState.value = it }
}
