/*
 * Fetches the tenant's snapshot through the sync repository and stores it in Compose state; a
 * failed fetch leaves the previous value untouched.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun loadEmployeesAppSnapshot(
    graph: AppGraph,
    tenant: String,
    snapshotState: MutableState<NativeErpSnapshot?>
) {
    runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
        .onSuccess { snapshotState.value = it }
}
