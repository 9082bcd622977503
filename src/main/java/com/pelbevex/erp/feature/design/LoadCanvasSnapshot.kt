/*
 * Fetches the tenant's snapshot from the native sync repository and, on success, writes it into
 * the Compose state so readers recompose.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun loadCanvasSnapshot(
    graph: AppGraph,
    tenant: String,
    snapshot: MutableState<NativeErpSnapshot>,
) {
    // Failures are ignored; the current snapshot stays in place.
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
        .onSuccess { snapshot.value = it }
}
