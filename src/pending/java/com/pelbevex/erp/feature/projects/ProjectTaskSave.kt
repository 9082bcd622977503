/*
 * Saves a task through the sync repository, hands the returned snapshot to the caller, then closes
 * both create and edit modes.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun saveTaskAndReset(
    onSnapshot: (NativeErpSnapshot) -> Unit,
    graph: AppGraph,
    tenant: String,
    task: ErpProjectTask,
    creating: MutableState<Boolean>,
    editing: MutableState<ErpProjectTask?>
) {
    val snapshot = graph.nativeSyncRepository.saveProjectTask(tenant, task)
    onSnapshot(snapshot)
    // Reached only after the save returns, so a thrown error leaves the form open.
    creating.value = false
    editing.value = null
}
