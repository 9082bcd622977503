/*
 * Fetches the tenant's sync snapshot and publishes it into Compose state, and a failed fetch
 * leaves the previous snapshot in place.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun loadPlatformOverview(
    graph: AppGraph,
    tenant: String,
    snapshot: MutableState<NativeErpSnapshot>,
) {
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
        .onSuccess { snapshot.value = it }
}
