/*
 * Packages the tenant, coroutine scope, refreshing flag, app graph and snapshot state into a
 * no-argument function, so it can be passed wherever a plain () -> Unit callback is expected.
 */
package com.pelbevex.erp.feature.finance

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * The screen's refresh action: forwards to the screen's refresh with its captured state.
 */
internal class RefreshAction(
    private val tenant: String,
    private val scope: CoroutineScope,
    private val refreshing: MutableState<Boolean>,
    private val graph: AppGraph,
    private val snapshot: MutableState<NativeErpSnapshot>,
) : () -> Unit {
    override fun invoke() {
        financialManagementScreenRefresh(tenant, scope, refreshing, graph, snapshot)
    }
}
