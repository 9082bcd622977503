/*
 * Carries the shared inputs of manufacturing pages: graph, tenant, current snapshot, manage flag,
 * and a runner for suspending work that yields a snapshot.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class MfgContext(
    val graph: AppGraph,
    val tenant: String,
    val snapshot: NativeErpSnapshot,
    val canManage: Boolean,
    val run: (suspend () -> NativeErpSnapshot, String) -> Unit,
)
