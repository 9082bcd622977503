/*
 * Writes the workspace, recomputes the schedule with pmSchedule, and saves each moved task with a
 * due text taken from its new finish.
 */
package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.model.PmLevelMove
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.model.pmDueText
import com.pelbevex.erp.data.model.pmSchedule
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveScheduledTasks(
                               next: PmWorkspace, p: ErpProject, after: List<ErpProjectTask>,
                               drop: List<PmLevelMove>, snapshot: NativeErpSnapshot, projectNo: String,
                               graph: AppGraph, tenant: String,
): NativeErpSnapshot {
    // The returned snapshot comes from this write unless a task save below replaces it.
    var snap = writeWs(snapshot, projectNo, graph, tenant, next)
    val ns = pmSchedule(p, next, after)
    drop.forEach { move ->
        val row = ns.row(move.row.task.taskNo)
        // Moves with no row in the new schedule are skipped, and each save overwrites snap, so the
        // last save's snapshot is returned.
        if (row != null) {
            snap = graph.nativeSyncRepository.saveProjectTask(
                tenant, row.task.copy(dueDate = pmDueText(row.finish))
            )
        }
    }
    return snap
}
