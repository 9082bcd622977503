/*
 * Bundles the app graph, tenant, current snapshot, manage permission and a runner for
 * snapshot-producing suspend actions.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

class HrContext(
    val graph: AppGraph,
    val tenant: String,
    val snapshot: NativeErpSnapshot,
    val canManage: Boolean,
    val run: (suspend () -> NativeErpSnapshot, String) -> Unit
)
