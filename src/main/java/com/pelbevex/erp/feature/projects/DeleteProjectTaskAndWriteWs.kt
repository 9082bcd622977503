/*
 * Deletes a scheduled task in the repository, then writes back a logged workspace copy without it
 * and returns the snapshot from writeWs.
 */
package com.pelbevex.erp.feature.projects

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PmDep
import com.pelbevex.erp.data.model.PmScheduled
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun deleteProjectTaskAndWriteWs(
                                        graph: AppGraph, tenant: String, p: PmScheduled, ws: PmWorkspace,
                                        userName: String, snapshot: NativeErpSnapshot, projectNo: String
): NativeErpSnapshot {
    graph.nativeSyncRepository.deleteProjectTask(tenant, p.task)
    val no = p.task.taskNo
    // Other tasks must not keep links to the removed number: predecessors whose parsed id matches
    // it are dropped, and its children get an empty parent.
    val tasks = ws.tasks.filterKeys { it != no }.mapValues { (_, v) ->
        v.copy(
            predecessors = v.predecessors.filter { d -> PmDep.parse(d).id != no },
            parent = if (v.parent == no) "" else v.parent,
        )
    }
    val next = ws.copy(tasks = tasks)
        .logged(userName, "حذف المهمة «${p.task.taskName}»")
    return writeWs(snapshot, projectNo, graph, tenant, next)
}
