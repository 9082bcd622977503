/*
 * Deletes a task through the sync repository, passes the resulting snapshot on, then clears the
 * pending deletion.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun deleteTaskAndReset(
    onSnapshot: (NativeErpSnapshot) -> Unit,
    graph: AppGraph,
    tenant: String,
    task: ErpProjectTask,
    deleting: MutableState<ErpProjectTask?>
) {
    onSnapshot(graph.nativeSyncRepository.deleteProjectTask(tenant, task))
    // Cleared only after the delete returns, so a thrown error keeps the task pending.
    deleting.value = null
}
