/*
 * Turns a task's enabled flag on or off for one tenant and replaces the shown task list with the
 * list that setEnabled returns.
 */
package com.pelbevex.erp.feature.scheduler

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AutomationTask

private class SetTaskEnabledAction(
    private val graph: AppGraph,
    private val tenant: String,
    private val task: AutomationTask,
    private val tasks: MutableState<List<AutomationTask>>,
) : (Boolean) -> Unit {
    override fun invoke(on: Boolean) {
        // Assigning the returned list to the Compose state makes the screen redraw with the stored
        // enabled flag.
        tasks.value = graph.automationTasks.setEnabled(tenant, task.id, on)
    }
}
