/*
 * Runs a task at once in a coroutine, marks it as running while that happens, and posts any alert
 * it returns as a system notification. Afterwards it reloads tasks and runs and switches to the
 * first tab.
 */
package com.pelbevex.erp.feature.scheduler

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AutomationTask
import com.pelbevex.erp.data.TaskRun
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class RunTaskAction(
    private val task: AutomationTask,
    private val scope: CoroutineScope,
    private val running: MutableState<String?>,
    private val graph: AppGraph,
    private val user: AuthUser,
    private val tenant: String,
    private val tasks: MutableState<List<AutomationTask>>,
    private val runs: MutableState<List<TaskRun>>,
    private val tab: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // This is set before the coroutine starts, so the running marker shows while runNow is
        // still pending.
        running.value = task.id
        scope.launch {
            val alert = graph.automationTasks.runNow(graph, user, task)
            // A null result means there is no alert to post, and the post is also skipped when
            // canPost is false.
            alert?.let { published ->
                if (graph.systemNotifications.canPost()) {
                    graph.systemNotifications.publish(listOf(published))
                }
            }
            // The marker is cleared before the reload and the tab switch.
            running.value = null
            reload(graph, tenant, tasks, runs)
            tab.intValue = 0
        }
    }
}
