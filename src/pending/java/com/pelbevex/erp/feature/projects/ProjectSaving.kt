/*
 * Saves a project, passes the returned snapshot on, then closes the create or edit form by
 * resetting both states.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun saveProjectAndClose(
    tenantOverride: String?,
    graph: AppGraph,
    project: ErpProject,
    onSnapshot: (NativeErpSnapshot) -> Unit,
    isCreating: MutableState<Boolean>,
    editingProject: MutableState<ErpProject?>
) {
    // If the save throws, the resets below never run and the form stays open.
    val saved = graph.nativeSyncRepository.saveProject(tenantOverride, project)
    onSnapshot(saved)
    isCreating.value = false
    editingProject.value = null
}
