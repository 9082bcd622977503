/*
 * Reloads the tenant's sync snapshot and exposes both the result and a busy flag as Compose state.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun refreshSnapshot(
    graph: AppGraph,
    tenant: String?,
    refreshing: MutableState<Boolean>,
    snapshot: MutableState<NativeErpSnapshot>,
) {
    refreshing.value = true
    // The true argument is passed as given. On failure, the error is swallowed and snapshot keeps
    // its previous value.
    runCatching { graph.nativeSyncRepository.snapshot(tenant.orEmpty(), true) }
        .onSuccess { snapshot.value = it }
    // Reached on success or failure, so the busy flag always clears.
    refreshing.value = false
}
