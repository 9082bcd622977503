/*
 * Bundles the refresh inputs into an object that can be passed wherever a no-argument callback is
 * expected.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope

/** Runs the screen's refresh with its captured state. */
private class SupportTicketsRefresh(
    private val tenant: String,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val graph: AppGraph,
    private val path: String,
    private val tickets: MutableState<List<SupportTicket>>
) : () -> Unit {
    /**
     * Every call forwards the same captured state holders, so repeated invocations act on the same
     * screen state.
     */
    override fun invoke() = refresh(tenant, scope, loading, error, graph, path, tickets)
}
