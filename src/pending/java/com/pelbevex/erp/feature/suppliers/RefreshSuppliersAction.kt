/*
 * Wraps the supplier-list refresh as a reusable no-argument function object, holding the tenant,
 * coroutine scope and the refreshing, snapshot and message states, and passing them all to refresh
 * on each call.
 */
package com.pelbevex.erp.feature.suppliers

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
