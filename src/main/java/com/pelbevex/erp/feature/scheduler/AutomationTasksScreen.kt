/*
 * The automation tasks screen: a results tab listing the tenant's task runs (open a run's route,
 * approve a run that waits for confirmation, or dismiss it) and a tasks tab listing the scheduled
 * tasks (run now, enable or disable, edit, remove) with an editor for a new or existing task. The
 * tasks and runs live in AutomationTaskRepository (graph.automationTasks); every action reloads
 * both lists from it, and a run that raises an alert posts it as a system notification.
 *
 * Marks a task as the one being edited by storing it in the shared Compose state when invoked.
 *
 * Opens a run's route through the given callback and does nothing when the route is blank.
 *
 * Approves a task run in a coroutine and then reloads both the task list and the run list for the
 * tenant.
 *
 * Marks a run as dismissed and then reloads tasks and runs, with both steps run at once on the
 * caller's thread.
 *
 * Deletes one task for a tenant and shows the list that remove returns, so no separate reload is
 * needed to refresh the screen.
 *
 * Runs a task at once in a coroutine, marks it as running while that happens, and posts any alert
 * it returns as a system notification. Afterwards it reloads tasks and runs and switches to the
 * first tab.
 *
 * Turns a task's enabled flag on or off for one tenant and replaces the shown task list with the
 * list that setEnabled returns.
 */
package com.pelbevex.erp.feature.scheduler

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AutomationTask
import com.pelbevex.erp.data.TaskRepeat
import com.pelbevex.erp.data.TaskRun
import com.pelbevex.erp.data.clock
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Reads the tenant's tasks and runs again into the screen's lists. */
private fun reload(graph: AppGraph, tenant: String, tasks: MutableState<List<AutomationTask>>, runs: MutableState<List<TaskRun>>) {
    tasks.value = graph.automationTasks.list(tenant)
    runs.value = graph.automationTasks.runs(tenant)
}

private fun stamp(at: Long): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(at))

@Composable
fun AutomationTasksScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onOpenRoute: (String) -> Unit,
) {
    val tenant = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    val tasks = remember { mutableStateOf<List<AutomationTask>>(emptyList()) }
    val runs = remember { mutableStateOf<List<TaskRun>>(emptyList()) }
    val running = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<AutomationTask?>(null) }
    val tab = remember { mutableIntStateOf(0) }
    LaunchedEffect(tenant) { reload(graph, tenant, tasks, runs) }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("المهام الآلية", onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            TabRow(selectedTabIndex = tab.intValue) {
                Tab(tab.intValue == 0, { tab.intValue = 0 }, text = { Text("النتائج") })
                Tab(tab.intValue == 1, { tab.intValue = 1 }, text = { Text("المهام") })
            }
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (tab.intValue == 0) {
                    if (runs.value.isEmpty()) item("empty") { Text("لم تُنفَّذ أي مهمة بعد.", color = purchaseMuted) }
                    items(runs.value, key = { it.id }) { run ->
                        PurchaseCard(onClick = OpenRouteAction(run, onOpenRoute)) {
                            Text(run.title, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                            Text("${stamp(run.at)} • ${run.status}", color = purchaseMuted, fontSize = 12.sp)
                            if (run.result.isNotBlank()) Text(run.result, color = purchaseInk, fontSize = 13.sp)
                            if (run.status == "waiting") Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                TextButton(onClick = ApproveRunAction(scope, graph, tenant, run, tasks, runs)) { Text("اعتماد") }
                                TextButton(onClick = DismissRunAction(graph, tenant, run, tasks, runs)) { Text("تجاهل") }
                            }
                        }
                    }
                } else {
                    item("add") {
                        Button(onClick = { editing.value = AutomationTask(graph.automationTasks.newId(), "") }, Modifier.fillMaxWidth()) { Text("مهمة جديدة") }
                    }
                    items(tasks.value, key = { it.id }) { task ->
                        PurchaseCard(onClick = EditTaskAction(task, editing)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(task.title, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                                    Text("${task.repeat.title} • ${clock(task.hour, task.minute)}", color = purchaseMuted, fontSize = 12.sp)
                                    if (task.lastResult.isNotBlank()) Text(task.lastResult, color = purchaseMuted, fontSize = 12.sp, maxLines = 2)
                                }
                                Switch(task.enabled, SetTaskEnabledAction(graph, tenant, task, tasks))
                            }
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                if (user != null) TextButton(
                                    onClick = RunTaskAction(task, scope, running, graph, user, tenant, tasks, runs, tab),
                                    enabled = running.value == null,
                                ) { Text(if (running.value == task.id) "يعمل…" else "تشغيل الآن") }
                                TextButton(onClick = RemoveTaskAction(graph, tenant, task, tasks)) { Text("حذف") }
                            }
                        }
                    }
                }
            }
        }
    }
    editing.value?.let { task ->
        TaskEditor(task, onDismiss = { editing.value = null }) { saved ->
            tasks.value = graph.automationTasks.upsert(tenant, saved)
            editing.value = null
        }
    }
}

/** Title, prompt, repeat and time of a task; a blank title cannot be saved. */
@Composable
private fun TaskEditor(task: AutomationTask, onDismiss: () -> Unit, onSave: (AutomationTask) -> Unit) {
    var title by remember(task.id) { mutableStateOf(task.title) }
    var prompt by remember(task.id) { mutableStateOf(task.prompt) }
    var repeat by remember(task.id) { mutableStateOf(task.repeat) }
    var time by remember(task.id) { mutableStateOf("%02d:%02d".format(Locale.US, task.hour, task.minute)) }
    var date by remember(task.id) { mutableStateOf(task.date) }
    val hm = time.split(":").mapNotNull { it.trim().toIntOrNull() }
    val timeOk = hm.size == 2 && hm[0] in 0..23 && hm[1] in 0..59
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (task.title.isBlank()) "مهمة جديدة" else "تعديل المهمة") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text("العنوان") }, singleLine = true)
                OutlinedTextField(prompt, { prompt = it }, label = { Text("المطلوب من المساعد") }, minLines = 2)
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    TaskRepeat.entries.forEach { r -> FilterChip(repeat == r, { repeat = r }, label = { Text(r.title, fontSize = 11.sp) }) }
                }
                OutlinedTextField(time, { time = it }, label = { Text("الوقت HH:mm") }, singleLine = true, isError = !timeOk)
                if (repeat == TaskRepeat.Once) OutlinedTextField(date, { date = it }, label = { Text("التاريخ yyyy-MM-dd") }, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(enabled = title.isNotBlank() && timeOk, onClick = {
                onSave(task.copy(title = title.trim(), prompt = prompt.trim(), repeat = repeat, hour = hm[0], minute = hm[1], date = date.trim()))
            }) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

private class EditTaskAction(
    private val task: AutomationTask,
    private val editing: MutableState<AutomationTask?>,
) : () -> Unit {
    override fun invoke() {
        editing.value = task
    }
}

private class OpenRouteAction(
    private val run: TaskRun,
    private val onOpenRoute: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (run.route.isNotBlank()) onOpenRoute(run.route)
    }
}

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
