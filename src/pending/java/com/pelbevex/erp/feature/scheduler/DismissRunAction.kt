/*
 * Marks a run as dismissed and then reloads tasks and runs, with both steps run at once on the
 * caller's thread.
 */
package com.pelbevex.erp.feature.scheduler

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AutomationTask
import com.pelbevex.erp.data.TaskRun

private class DismissRunAction(
    private val graph: AppGraph,
    private val tenant: String,
    private val run: TaskRun,
    private val tasks: MutableState<List<AutomationTask>>,
    private val runs: MutableState<List<TaskRun>>,
) : () -> Unit {
    override fun invoke() {
        // The new status is the plain string "dismissed", and the reload that follows makes the
        // run list show it.
        graph.automationTasks.setRunStatus(tenant, run.id, "dismissed")
        reload(graph, tenant, tasks, runs)
    }
}
