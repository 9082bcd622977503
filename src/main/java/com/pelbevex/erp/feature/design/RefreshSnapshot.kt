/*
 * Reloads the tenant's snapshot into a Compose state.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/** Reload the tenant's snapshot; a failed load leaves the current one in place */
internal suspend fun refreshSnapshot(graph: AppGraph, tenant: String, state: MutableState<NativeErpSnapshot>) {
    // Exceptions are swallowed, so the state changes only when snapshot returns a value.
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }.onSuccess { value -> state.value = value }
}
