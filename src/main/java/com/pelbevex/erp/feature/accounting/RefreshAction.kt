/*
 * Wraps a refresh into a parameterless callback that captures the tenant, scope and states, so a
 * UI handler can trigger it later without passing them again.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

internal fun refreshAction(
    tenantId: String,
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    graph: AppGraph,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
): () -> Unit {
    return { refresh(tenantId, scope, refreshingState, graph, snapshotState, messageState) }
}
