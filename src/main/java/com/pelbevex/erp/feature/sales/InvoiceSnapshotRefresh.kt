/*
 * Fetches a tenant's snapshot from the app graph's sync repository and publishes it to Compose
 * state.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/** Reloads the tenant snapshot; the refreshing flag is cleared even when loading fails. */
internal suspend fun refreshInvoiceSnapshot(
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot>,
    refreshingState: MutableState<Boolean>,
) {
    // A failed load is swallowed, so the previous snapshot stays in place.
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
        .onSuccess { snapshotState.value = it }
    // This runs after either outcome, because runCatching never rethrows.
    refreshingState.value = false
}
