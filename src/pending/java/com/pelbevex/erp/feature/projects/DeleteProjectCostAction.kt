/*
 * Deletes a cost through the repository, passes the resulting snapshot to onSnapshot, then clears
 * the deleting state.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private class DeleteProjectCostAction(
    private val onSnapshot: (NativeErpSnapshot) -> Unit,
    private val graph: AppGraph,
    private val tenant: String,
    private val value: ErpProjectCost,
    private val deleting: MutableState<ErpProjectCost?>,
) {
    suspend operator fun invoke() {
        // If deleteProjectCost throws, deleting still holds the cost, so the pending deletion
        // stays in place.
        onSnapshot(graph.nativeSyncRepository.deleteProjectCost(tenant, value))
        deleting.value = null
    }
}
