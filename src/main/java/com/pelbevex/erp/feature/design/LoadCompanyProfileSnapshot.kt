/*
 * Fetches the tenant's snapshot from the sync repository and writes it into the shared Compose
 * state only when the call returns without throwing.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun loadCompanyProfileSnapshot(
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot>
) {
    // A failed load keeps the snapshot that is already shown.
    runCatching {
        graph.nativeSyncRepository.snapshot(tenant, true)
    }.onSuccess { snapshot ->
        snapshotState.value = snapshot
    }
}
