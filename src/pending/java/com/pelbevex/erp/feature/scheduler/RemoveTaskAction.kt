/*
 * Deletes one task for a tenant and shows the list that remove returns, so no separate reload is
 * needed to refresh the screen.
 */
package com.pelbevex.erp.feature.scheduler

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AutomationTask

private class RemoveTaskAction(
    private val graph: AppGraph,
    private val tenant: String,
    private val task: AutomationTask,
    private val tasks: MutableState<List<AutomationTask>>,
) : () -> Unit {
    override fun invoke() {
        tasks.value = graph.automationTasks.remove(tenant, task.id)
    }
}
