/*
 * Saves a cost through the repository, hands the returned snapshot to onSnapshot, then closes both
 * the create and the edit forms.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private class SaveProjectCostAction(
    private val onSnapshot: (NativeErpSnapshot) -> Unit,
    private val graph: AppGraph,
    private val tenant: String,
    private val value: ErpProjectCost,
    private val creating: MutableState<Boolean>,
    private val editing: MutableState<ErpProjectCost?>,
) {
    suspend operator fun invoke() {
        // The steps run in order: if saveProjectCost throws, the two state resets below are never
        // reached, so the form stays open.
        onSnapshot(graph.nativeSyncRepository.saveProjectCost(tenant, value))
        creating.value = false
        editing.value = null
    }
}
