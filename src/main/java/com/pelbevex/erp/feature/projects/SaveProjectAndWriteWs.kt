/*
 * Saves changed project settings, then writes the workspace with a log entry and returns the
 * snapshot from writeWs.
 */
package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveProjectAndWriteWs(
                                  next: ErpProject, p: ErpProject, graph: AppGraph, tenant: String,
                                  nextWs: PmWorkspace, userName: String, snapshot: NativeErpSnapshot, projectNo: String
): NativeErpSnapshot {
    // The project is saved only when it differs from p by equality, but the workspace is always
    // written and logged.
    if (next != p) {
        graph.nativeSyncRepository.saveProject(tenant, next)
    }
    return writeWs(
        snapshot, projectNo, graph, tenant,
        nextWs.logged(userName, "تعديل إعدادات المشروع"),
    )
}
