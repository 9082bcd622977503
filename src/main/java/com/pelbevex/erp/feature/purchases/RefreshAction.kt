/*
 * Wraps the refresh call as a no-argument function object, so callers can pass it as a plain
 * callback without handing over the tenant, scope, graph and three Compose states themselves.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

internal class RefreshAction(
    private val tenant: String,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val graph: AppGraph,
    private val snapshot: MutableState<NativeErpSnapshot>,
    private val message: MutableState<String>
) : () -> Unit {
    /**
     * Each call forwards every captured value, unchanged, to the top-level refresh function.
     */
    override fun invoke() = refresh(tenant, scope, refreshing, graph, snapshot, message)
}
