/*
 * Wraps the supplier-list refresh as a reusable no-argument function object, holding the tenant,
 * coroutine scope and the refreshing, snapshot and message states, and passing them all to refresh
 * on each call.
 */
package com.pelbevex.erp.feature.suppliers

import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

internal class RefreshSuppliersAction(
    private val tenant: String,
    private val scope: CoroutineScope,
    private val refreshingState: MutableState<Boolean>,
    private val graph: AppGraph,
    private val snapshotState: MutableState<NativeErpSnapshot>,
    private val messageState: MutableState<String>
) : () -> Unit {
    override fun invoke() = refresh(tenant, scope, refreshingState, graph, snapshotState, messageState)
}

/** Reloads the tenant's snapshot from the repository; a failure shows its message. */
internal fun refresh(
    tenant: String,
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    graph: AppGraph,
    snapshotState: MutableState<NativeErpSnapshot>,
    messageState: MutableState<String>,
) {
    if (refreshingState.value || tenant.isBlank()) return
    refreshingState.value = true
    scope.launch {
        runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }
            .onSuccess { snapshotState.value = it; messageState.value = it.syncMessage }
            .onFailure { messageState.value = it.message ?: "تعذر تحديث الموردين." }
        refreshingState.value = false
    }
}
