/*
 * Approves a task run in a coroutine and then reloads both the task list and the run list for the
 * tenant.
 */
package com.pelbevex.erp.feature.scheduler

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AutomationTask
import com.pelbevex.erp.data.TaskRun
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class ApproveRunAction(
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val tenant: String,
    private val run: TaskRun,
    private val tasks: MutableState<List<AutomationTask>>,
    private val runs: MutableState<List<TaskRun>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            graph.automationTasks.approve(graph, tenant, run)
            // This runs only after approve has returned in the same coroutine, so the reload reads
            // the stored state after the approval.
            reload(graph, tenant, tasks, runs)
        }
    }
}
