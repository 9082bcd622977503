/*
 * The projects screen, in five tabs: a summary (counts, progress, planned against actual cost,
 * overdue tasks), the projects (add, edit, delete), the tasks of every project (add, edit,
 * delete), the project costs (add, edit, delete) and a per-project report, whose card opens the
 * project's planning views (ProjectWorkspace). Everything is read from
 * the tenant's synced snapshot and written through the sync repository, which hands back the new
 * snapshot. writeWs stores a project's planning workspace as its PmWorkspaces record.
 *
 * Draws one project as a card: an icon, then name, number, customer, status, a progress bar and
 * costs, then optional edit and delete buttons. The card keeps no state; its buttons only write
 * the shown project into the two MutableState holders passed in, and whoever owns them decides
 * what follows.
 *
 * Saves a project, passes the returned snapshot on, then closes the create or edit form by
 * resetting both states.
 *
 * Saves a task through the sync repository, hands the returned snapshot to the caller, then closes
 * both create and edit modes.
 *
 * Deletes a task through the sync repository, passes the resulting snapshot on, then clears the
 * pending deletion.
 *
 * Saves a cost through the repository, hands the returned snapshot to onSnapshot, then closes both
 * the create and the edit forms.
 *
 * Deletes a cost through the repository, passes the resulting snapshot to onSnapshot, then clears
 * the deleting state.
 *
 * Draws one project cost as a horizontal row: a paid icon, a two-line text column, and a delete
 * button shown only to users who may manage costs. Tapping delete does not remove anything here;
 * it only sets the shared deleting state through ProjectCostDeleteClick. Whatever reads that state
 * is what carries out the removal.
 *
 * Renders one project task as a card row: a status icon, a column of three text lines and, for
 * managers only, a delete button. The row never deletes anything itself. Tapping delete only
 * writes the task into the caller-owned `deleting` state, leaving the actual removal to whoever
 * reads that state.
 *
 * Draws one task row of a lazy list as a card with zero elevation. The index picks the task from
 * items. A click stores that task in the shared editing state. The card content receives the
 * deleting state so it can set it.
 *
 * Click handler that puts this cost into the shared editing state, but only when canManage is
 * true; otherwise a tap does nothing.
 */
package com.pelbevex.erp.feature.projects

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.ErpProject
import com.pelbevex.erp.data.model.ErpProjectCost
import com.pelbevex.erp.data.model.ErpProjectTask
import com.pelbevex.erp.data.model.PmBaseline
import com.pelbevex.erp.data.model.PmColumn
import com.pelbevex.erp.data.model.PmItem
import com.pelbevex.erp.data.model.PmScheduled
import com.pelbevex.erp.data.model.PmTables
import com.pelbevex.erp.data.model.PmWorkspace
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.model.pmDate
import com.pelbevex.erp.data.model.pmNow
import com.pelbevex.erp.data.model.pmSchedule
import com.pelbevex.erp.data.model.pmWorkload
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.common.money
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.pMoney
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.launch

private fun money(value: Double): String = pMoney(value)

/** Overdue: a due date (yyyy-MM-dd) before today on a task that is not finished. */
internal fun ErpProjectTask.isOverdue(today: LocalDate = LocalDate.now()): Boolean =
    progressPercent < 100.0 && status != "مكتملة" &&
        runCatching { LocalDate.parse(dueDate.take(10)).isBefore(today) }.getOrDefault(false)

/** Saves [ws] as the project's PmWorkspaces record (its JSON in Data) and returns the new snapshot. */
internal suspend fun writeWs(snapshot: NativeErpSnapshot, projectNo: String, graph: AppGraph, tenant: String, ws: PmWorkspace): NativeErpSnapshot {
    val key = PmTables.keyOf(projectNo)
    val record = (snapshot.records.find(PmTables.WORKSPACES, key) ?: SyncedRecord.create(PmTables.WORKSPACES, key).with("Name", projectNo))
        .with("Data", ws.toJson()).with("UpdatedAt", pmNow())
    return graph.nativeSyncRepository.saveRecord(tenant, record)
}

/**
 * Adds plan items (a template's or the assistant's) to project [p]: each item becomes a task,
 * numbered after the existing ones and due [PmItem.dur] days after [anchor], and its plan (start,
 * duration, dependencies and parent mapped to the new task numbers, estimate, milestone, phase)
 * goes into the workspace, which is saved with [log] in its history.
 */
internal suspend fun pmSaveItems(
    graph: AppGraph, tenant: String, snapshot: NativeErpSnapshot, p: ErpProject, ws: PmWorkspace,
    items: List<PmItem>, anchor: LocalDate, userName: String, log: String,
): NativeErpSnapshot {
    val repo = graph.nativeSyncRepository
    val created = mutableListOf<ErpProjectTask>()
    val numbers = mutableMapOf<String, String>()
    for (item in items) {
        val no = repo.nextProjectTaskCode(snapshot.projectTasks + created)
        numbers[item.k] = no
        created += ErpProjectTask(no, p.projectNo, item.name, item.assignee, anchor.plusDays(item.dur.toLong()).toString(), item.progress, "قيد التنفيذ")
    }
    var next = ws
    for (item in items) {
        val no = numbers.getValue(item.k)
        next = next.withPlan(no, next.plan(no).copy(
            start = anchor.toString(), duration = item.dur, predecessors = item.pred.mapNotNull { numbers[it] },
            estimateHours = item.est, milestone = item.ms, phase = item.phase, parent = numbers[item.parent].orEmpty(),
        ))
    }
    for (task in created) repo.saveProjectTask(tenant, task)
    return writeWs(repo.cachedSnapshot(tenant), p.projectNo, graph, tenant, next.logged(userName, log))
}

@Composable
fun ProjectsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    var snapshot by remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    var message by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        snapshot = graph.nativeSyncRepository.cachedSnapshot(tenant)
        scope.launch { runCatching { graph.nativeSyncRepository.snapshot(tenant, true) }.onSuccess { snapshot = it } }
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshot = it }
    }
    val canManage = user != null && (user.isSystemOwner || user.isTenantOwner || "CanManageSettings" in user.permissions)
    val onSnapshot: (NativeErpSnapshot) -> Unit = { snapshot = it }
    var tab by remember { mutableStateOf(ProjectTab.Dashboard) }
    var opened by remember { mutableStateOf<String?>(null) }
    val creatingProject = remember { mutableStateOf(false) }
    val editingProject = remember { mutableStateOf<ErpProject?>(null) }
    val deletingProject = remember { mutableStateOf<ErpProject?>(null) }
    val creatingTask = remember { mutableStateOf(false) }
    val editingTask = remember { mutableStateOf<ErpProjectTask?>(null) }
    val deletingTask = remember { mutableStateOf<ErpProjectTask?>(null) }
    val creatingCost = remember { mutableStateOf(false) }
    val editingCost = remember { mutableStateOf<ErpProjectCost?>(null) }
    val deletingCost = remember { mutableStateOf<ErpProjectCost?>(null) }
    val s = snapshot
    val projects = s?.projects.orEmpty()
    val tasks = s?.projectTasks.orEmpty()
    val costs = s?.projectCosts.orEmpty()
    val actual = costs.groupBy { it.projectNo }.mapValues { (_, rows) -> rows.sumOf { it.amount } }
    // Every write reports its failure here instead of crashing the screen.
    fun act(block: suspend () -> Unit) { scope.launch { runCatching { block() }.onFailure { message = it.message ?: "تعذر الحفظ." } } }

    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("المشاريع", onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            ScrollableTabRow(selectedTabIndex = tab.ordinal) {
                ProjectTab.entries.forEach { t -> Tab(tab == t, { tab = t }, text = { Text(t.title) }) }
            }
            val open = projects.firstOrNull { it.projectNo == opened }
            if (s != null && open != null) ProjectWorkspace(graph, tenant, s, open, user?.fullName.orEmpty(), onSnapshot, ::act) { opened = null }
            else LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                message?.let { m -> item("message") { Text(m, color = purchaseInk) } }
                when (tab) {
                    ProjectTab.Dashboard -> item("summary") {
                        PurchaseCard {
                            Text("${projects.size} مشروع • ${projects.count { it.status == "نشط" }} نشط", color = purchaseInk, fontWeight = FontWeight.Bold)
                            Text("متوسط الإنجاز ${if (projects.isEmpty()) 0 else projects.map { it.progressPercent }.average().toInt()}%", color = purchaseMuted)
                            Text("المخطط ${money(projects.sumOf { it.plannedCost })} • الفعلي ${money(costs.sumOf { it.amount })}", color = purchaseMuted)
                            Text("${tasks.size} مهمة • متأخرة ${tasks.count { it.isOverdue() }}", color = purchaseMuted)
                        }
                    }
                    ProjectTab.Projects -> {
                        if (canManage) item("addProject") { Button({ creatingProject.value = true }, Modifier.fillMaxWidth()) { Text("مشروع جديد") } }
                        if (projects.isEmpty()) item("none") { Text("لا توجد مشاريع بعد.", color = purchaseMuted) }
                        items(projects, key = { it.projectNo }) { p -> ProjectCard(p, actual[p.projectNo] ?: 0.0, canManage, editingProject, deletingProject) }
                    }
                    ProjectTab.Tasks -> {
                        if (canManage && projects.isNotEmpty()) item("addTask") { Button({ creatingTask.value = true }, Modifier.fillMaxWidth()) { Text("مهمة جديدة") } }
                        if (tasks.isEmpty()) item("none") { Text("لا توجد مهام بعد.", color = purchaseMuted) }
                        items(tasks.size, key = { tasks[it].taskNo }) { i -> ProjectTaskItem(tasks, canManage, editingTask, deletingTask)(this, i) }
                    }
                    ProjectTab.Costs -> {
                        if (canManage && projects.isNotEmpty()) item("addCost") { Button({ creatingCost.value = true }, Modifier.fillMaxWidth()) { Text("تكلفة جديدة") } }
                        if (costs.isEmpty()) item("none") { Text("لا توجد تكاليف بعد.", color = purchaseMuted) }
                        items(costs, key = { it.costNo }) { c ->
                            ElevatedCard(onClick = ProjectCostEditClick(canManage, c, editingCost)) { ProjectCostRowContent(canManage, c, deletingCost)(this) }
                        }
                    }
                    ProjectTab.Reports -> items(projects, key = { "r:" + it.projectNo }) { p ->
                        val own = tasks.filter { it.projectNo == p.projectNo }
                        PurchaseCard(onClick = { opened = p.projectNo }) {
                            Text(p.projectName.ifBlank { p.projectNo }, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                            Text("المهام ${own.size} • المكتملة ${own.count { it.progressPercent >= 100.0 }} • المتأخرة ${own.count { it.isOverdue() }}", color = purchaseMuted, fontSize = 13.sp)
                            val spent = actual[p.projectNo] ?: 0.0
                            Text("المخطط ${money(p.plannedCost)} • الفعلي ${money(spent)} • الانحراف ${money(p.plannedCost - spent)}", color = purchaseMuted, fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }

    if (creatingProject.value || editingProject.value != null) {
        val source = editingProject.value
        ProjectForm(source, graph.nativeSyncRepository.nextProjectCode(projects), { creatingProject.value = false; editingProject.value = null }) { p ->
            act { saveProjectAndClose(tenant, graph, p, onSnapshot, creatingProject, editingProject) }
        }
    }
    deletingProject.value?.let { p ->
        ConfirmDelete("حذف المشروع «${p.projectName}»؟", { deletingProject.value = null }) {
            act { snapshot = graph.nativeSyncRepository.deleteProject(tenant, p); deletingProject.value = null }
        }
    }
    if (creatingTask.value || editingTask.value != null) {
        val source = editingTask.value
        TaskForm(source, projects, graph.nativeSyncRepository.nextProjectTaskCode(tasks), { creatingTask.value = false; editingTask.value = null }) { t ->
            act { saveTaskAndReset(onSnapshot, graph, tenant, t, creatingTask, editingTask) }
        }
    }
    deletingTask.value?.let { t ->
        ConfirmDelete("حذف المهمة «${t.taskName}»؟", { deletingTask.value = null }) { act { deleteTaskAndReset(onSnapshot, graph, tenant, t, deletingTask) } }
    }
    if (creatingCost.value || editingCost.value != null) {
        val source = editingCost.value
        CostForm(source, projects, graph.nativeSyncRepository.nextProjectCostCode(costs), { creatingCost.value = false; editingCost.value = null }) { c ->
            act { SaveProjectCostAction(onSnapshot, graph, tenant, c, creatingCost, editingCost)() }
        }
    }
    deletingCost.value?.let { c ->
        ConfirmDelete("حذف التكلفة ${c.costNo}؟", { deletingCost.value = null }) { act { DeleteProjectCostAction(onSnapshot, graph, tenant, c, deletingCost)() } }
    }
}

@Composable
private fun ConfirmDelete(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, title = { Text(text) },
        confirmButton = { TextButton(onClick = onConfirm) { Text("حذف") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } })
}

/** A labelled text field bound to [state]. */
@Composable
private fun Field(label: String, state: MutableState<String>) {
    OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true)
}

/** Name, customer, planned cost, progress and status; a blank name or a bad number cannot be saved. */
@Composable
private fun ProjectForm(source: ErpProject?, nextNo: String, onDismiss: () -> Unit, onSave: (ErpProject) -> Unit) {
    val name = remember(source) { mutableStateOf(source?.projectName.orEmpty()) }
    val customer = remember(source) { mutableStateOf(source?.customerCode.orEmpty()) }
    val cost = remember(source) { mutableStateOf(source?.plannedCost?.toString().orEmpty()) }
    val progress = remember(source) { mutableStateOf(source?.progressPercent?.toString() ?: "0") }
    val status = remember(source) { mutableStateOf(source?.status ?: "نشط") }
    val planned = cost.value.ifBlank { "0" }.toDoubleOrNull()
    val done = progress.value.ifBlank { "0" }.toDoubleOrNull()?.takeIf { it in 0.0..100.0 }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(if (source == null) "مشروع جديد" else "تعديل المشروع") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { Field("اسم المشروع", name); Field("رمز العميل", customer); Field("التكلفة المخططة", cost); Field("نسبة الإنجاز %", progress); Field("الحالة", status) } },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank() && planned != null && done != null, onClick = {
                onSave(ErpProject(source?.projectNo ?: nextNo, name.value.trim(), customer.value.trim(), planned ?: 0.0, done ?: 0.0, status.value.trim()))
            }) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } })
}

/** Project, name, assignee, due date, progress and status of a task. */
@Composable
private fun TaskForm(source: ErpProjectTask?, projects: List<ErpProject>, nextNo: String, onDismiss: () -> Unit, onSave: (ErpProjectTask) -> Unit) {
    val project = remember(source) { mutableStateOf(source?.projectNo ?: projects.firstOrNull()?.projectNo.orEmpty()) }
    val name = remember(source) { mutableStateOf(source?.taskName.orEmpty()) }
    val assigned = remember(source) { mutableStateOf(source?.assignedTo.orEmpty()) }
    val due = remember(source) { mutableStateOf(source?.dueDate ?: LocalDate.now().plusDays(7).toString()) }
    val progress = remember(source) { mutableStateOf(source?.progressPercent?.toString() ?: "0") }
    val status = remember(source) { mutableStateOf(source?.status ?: "قيد التنفيذ") }
    val done = progress.value.ifBlank { "0" }.toDoubleOrNull()?.takeIf { it in 0.0..100.0 }
    val dueOk = runCatching { LocalDate.parse(due.value.trim().substringBefore('T')) }.isSuccess
    val projectOk = projects.any { it.projectNo == project.value.trim() }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(if (source == null) "مهمة جديدة" else "تعديل المهمة") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { Field("رقم المشروع", project); Field("اسم المهمة", name); Field("المسؤول", assigned); Field("تاريخ الاستحقاق yyyy-MM-dd", due); Field("نسبة الإنجاز %", progress); Field("الحالة", status) } },
        confirmButton = {
            TextButton(enabled = name.value.isNotBlank() && done != null && dueOk && projectOk, onClick = {
                onSave(ErpProjectTask(source?.taskNo ?: nextNo, project.value.trim(), name.value.trim(), assigned.value.trim(), due.value.trim(), done ?: 0.0, status.value.trim()))
            }) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } })
}

/** Project, type, amount, reference and status of a cost; the amount must be positive. */
@Composable
private fun CostForm(source: ErpProjectCost?, projects: List<ErpProject>, nextNo: String, onDismiss: () -> Unit, onSave: (ErpProjectCost) -> Unit) {
    val project = remember(source) { mutableStateOf(source?.projectNo ?: projects.firstOrNull()?.projectNo.orEmpty()) }
    val type = remember(source) { mutableStateOf(source?.costType ?: "مواد") }
    val amount = remember(source) { mutableStateOf(source?.amount?.toString().orEmpty()) }
    val reference = remember(source) { mutableStateOf(source?.referenceNo.orEmpty()) }
    val status = remember(source) { mutableStateOf(source?.status ?: "معتمد") }
    val value = amount.value.toDoubleOrNull()?.takeIf { it > 0.0 }
    val projectOk = projects.any { it.projectNo == project.value.trim() }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(if (source == null) "تكلفة جديدة" else "تعديل التكلفة") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { Field("رقم المشروع", project); Field("نوع التكلفة", type); Field("المبلغ", amount); Field("المرجع", reference); Field("الحالة", status) } },
        confirmButton = {
            TextButton(enabled = value != null && projectOk, onClick = {
                onSave(ErpProjectCost(source?.costNo ?: nextNo, project.value.trim(), type.value.trim(), value ?: 0.0, reference.value.trim(), status.value.trim()))
            }) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } })
}

/**
 * 实际 is the actual cost shown next to the planned cost, and it is supplied by the caller.
 */
@Composable
@Suppress("DEPRECATION")
private fun ProjectCard(项目: ErpProject, 实际: Double, 可维护: Boolean, 编辑状态: MutableState<ErpProject?>, 删除状态: MutableState<ErpProject?>) {
    ElevatedCard {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Assignment, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Falls back to the project number when the name is blank, so the title is never
                // empty.
                Text(项目.projectName.ifBlank { 项目.projectNo }, style = MaterialTheme.typography.titleMedium)
                Text("${项目.projectNo} • عميل ${项目.customerCode.ifBlank { "غير محدد" }} • ${项目.status}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // Scales a 0–100 percentage to the indicator's 0–1 range and clamps it, so 150
                // gives a full bar and -5 an empty one.
                LinearProgressIndicator({ (项目.progressPercent / 100.0).toFloat().coerceIn(0f, 1f) }, Modifier.fillMaxWidth())
                // toInt truncates, so 42.9 reads as 42 while the bar shows 0.429.
                Text("إنجاز ${项目.progressPercent.toInt()}% • مخطط ${money(项目.plannedCost)} • فعلي ${money(实际)}", style = MaterialTheme.typography.bodySmall)
            }
            // Both buttons appear only when 可维护 is true.
            if (可维护) IconButton({ 编辑状态.value = 项目 }) { Icon(Icons.Default.Edit, null) }
            if (可维护) IconButton({ 删除状态.value = 项目 }) { Icon(Icons.Default.Delete, null) }
        }
    }
}

private suspend fun saveProjectAndClose(
    tenantOverride: String,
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

private suspend fun saveTaskAndReset(
    onSnapshot: (NativeErpSnapshot) -> Unit,
    graph: AppGraph,
    tenant: String,
    task: ErpProjectTask,
    creating: MutableState<Boolean>,
    editing: MutableState<ErpProjectTask?>
) {
    val snapshot = graph.nativeSyncRepository.saveProjectTask(tenant, task)
    onSnapshot(snapshot)
    // Reached only after the save returns, so a thrown error leaves the form open.
    creating.value = false
    editing.value = null
}

private suspend fun deleteTaskAndReset(
    onSnapshot: (NativeErpSnapshot) -> Unit,
    graph: AppGraph,
    tenant: String,
    task: ErpProjectTask,
    deleting: MutableState<ErpProjectTask?>
) {
    onSnapshot(graph.nativeSyncRepository.deleteProjectTask(tenant, task))
    // Cleared only after the delete returns, so a thrown error keeps the task pending.
    deleting.value = null
}

private class SaveProjectCostAction(
    private val onSnapshot: (NativeErpSnapshot) -> Unit,
    private val graph: AppGraph,
    private val tenant: String,
    private val value: ErpProjectCost,
    private val creating: MutableState<Boolean>,
    private val editing: MutableState<ErpProjectCost?>,
) {
    suspend operator fun invoke() {
        // The steps run in order: if saveProjectCost throws, the two state resets below are never
        // reached, so the form stays open.
        onSnapshot(graph.nativeSyncRepository.saveProjectCost(tenant, value))
        creating.value = false
        editing.value = null
    }
}

private class DeleteProjectCostAction(
    private val onSnapshot: (NativeErpSnapshot) -> Unit,
    private val graph: AppGraph,
    private val tenant: String,
    private val value: ErpProjectCost,
    private val deleting: MutableState<ErpProjectCost?>,
) {
    suspend operator fun invoke() {
        // If deleteProjectCost throws, deleting still holds the cost, so the pending deletion
        // stays in place.
        onSnapshot(graph.nativeSyncRepository.deleteProjectCost(tenant, value))
        deleting.value = null
    }
}

private class ProjectCostRowContent(
    private val canManage: Boolean,
    private val cost: ErpProjectCost,
    private val deleting: MutableState<ErpProjectCost?>,
) {
    @Composable
    operator fun invoke(elevatedCard: ColumnScope) {
        // The 14dp padding inside a full-width row keeps the icon, text and button off the card's
        // edges, and CenterVertically lines up the one-line icon with the two-line text.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.Paid, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text column all the width left after the icon and spacer, which
            // pushes the delete button to the row's far end.
            Column(modifier = Modifier.weight(1f)) {
                // The title line joins the cost type and the amount formatted by money, separated
                // by a bullet.
                Text("${cost.costType} • ${money(cost.amount)}", style = MaterialTheme.typography.titleMedium)
                // The detail line chains cost number, project number, reference and status; a
                // referenceNo that is empty or whitespace only is replaced by the fixed word in
                // the code, so that slot is never blank.
                Text(
                    "${cost.costNo} • ${cost.projectNo} • مرجع ${cost.referenceNo.ifBlank { "بدون" }} • ${cost.status}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // Without manage rights no button is drawn, so the deleting state cannot be set from
            // this row.
            if (canManage) {
                IconButton(
                    onClick = ProjectCostDeleteClick(cost, deleting),
                ) {
                    Icon(Icons.Default.Delete, contentDescription = null)
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.ProjectTaskCardContent(
    task: ErpProjectTask,
    canManage: Boolean,
    deleting: MutableState<ErpProjectTask?>
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            if (task.isOverdue()) Icons.Filled.WarningAmber else Icons.Filled.TaskAlt,
            null,
            tint = if (task.isOverdue()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.width(10.dp))
        // `weight(1f)` gives the text column all width left after the icon, spacer and optional
        // button, so long text never pushes the button off the row.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // Falls back to the task number when the name is empty or whitespace only.
            Text(task.taskName.ifBlank { task.taskNo }, style = MaterialTheme.typography.titleMedium)
            Text(
                "${task.taskNo} • ${task.projectNo} • ${task.assignedTo.ifBlank { "غير مسند" }}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "استحقاق ${task.dueDate.substringBefore('T')} • ${task.status} • ${task.progressPercent.toInt()}%",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // With `canManage` false, no button is composed at all.
        if (canManage) IconButton(onClick = { deleting.value = task }) {
            Icon(Icons.Filled.Delete, null)
        }
    }
}

internal class ProjectTaskItem(
    private val items: List<ErpProjectTask>,
    private val canManage: Boolean,
    private val editing: MutableState<ErpProjectTask?>,
    private val deleting: MutableState<ErpProjectTask?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws.
        val task = items[index]
        // The click handler is remembered with canManage and task as keys. So when this row shows
        // a different task, or permissions change, it gets a new handler.
        ElevatedCard(
            // Opens the task editor only for users who may manage tasks.
            onClick = remember(
                canManage,
                task
            ) {
                {
                    if (canManage) {
                        editing.value = task
                    }
                }
            },
            elevation = CardDefaults.elevatedCardElevation(0.dp),
            content = {
                ProjectTaskCardContent(
                    task = task,
                    canManage = canManage,
                    deleting = deleting
                )
            }
        )
    }

}

private class ProjectCostEditClick(
    private val canManage: Boolean,
    private val cost: ErpProjectCost,
    private val editing: MutableState<ErpProjectCost?>,
) : (() -> Unit) {
    override fun invoke() {
        if (canManage) {
            editing.value = cost
        }
    }
}

/**
 * One project's planning views, opened from its report card: the Gantt chart, the board (a card
 * dragged onto another column takes that column and its status), each assignee's load, and the
 * comparison with the saved baseline.
 */
@Composable
private fun ProjectWorkspace(
    graph: AppGraph, tenant: String, s: NativeErpSnapshot, p: ErpProject, userName: String,
    onSnapshot: (NativeErpSnapshot) -> Unit, act: (suspend () -> Unit) -> Unit, onBack: () -> Unit,
) {
    val ws = PmWorkspace.parse(s.records.find(PmTables.WORKSPACES, PmTables.keyOf(p.projectNo))?.get("Data"))
    val schedule = pmSchedule(p, ws, s.projectTasks.filter { it.projectNo == p.projectNo })
    var view by remember { mutableStateOf(WsTab.Gantt) }
    var zoom by remember { mutableStateOf(GanttZoom.Day) }
    val dragging = remember { mutableStateOf<PmScheduled?>(null) }
    val dragPos = remember { mutableStateOf(Offset.Zero) }
    val colBounds = remember { mutableStateMapOf<PmColumn, Rect>() }
    fun save(next: PmWorkspace) = act { onSnapshot(writeWs(graph.nativeSyncRepository.cachedSnapshot(tenant), p.projectNo, graph, tenant, next)) }
    LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item("views") {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                TextButton(onBack) { Text(p.projectName.ifBlank { p.projectNo }) }
                listOf(WsTab.Gantt, WsTab.Board, WsTab.Resources, WsTab.Compare).forEach { t -> FilterChip(view == t, { view = t }, { Text(t.title) }) }
            }
        }
        when (view) {
            WsTab.Gantt -> {
                item("zoom") { Row { GanttZoom.entries.forEach { z -> FilterChip(zoom == z, { zoom = z }, { Text(z.title) }) } } }
                item("gantt") { GanttChart(schedule, zoom, ws.baseline, ws.baseline != null, Modifier.fillMaxWidth()) }
            }
            WsTab.Board -> item("board") {
                // Every column is as tall as the longest one, so a card can be dropped anywhere on it.
                Row(Modifier.horizontalScroll(rememberScrollState()).height(IntrinsicSize.Max), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PmColumn.entries.forEach { col ->
                        Column(Modifier.width(150.dp).fillMaxHeight().onGloballyPositioned { colBounds[col] = it.boundsInRoot() }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(col.title, color = purchaseInk, fontWeight = FontWeight.Bold)
                            schedule.leaves.filter { it.column == col }.forEach { r ->
                                val cardPos = remember(r.task.taskNo) { mutableStateOf(Offset.Zero) }
                                val onMove: (PmScheduled, PmColumn) -> Unit = { row, to ->
                                    act {
                                        graph.nativeSyncRepository.saveProjectTask(tenant, row.task.copy(status = to.status))
                                        onSnapshot(writeWs(graph.nativeSyncRepository.cachedSnapshot(tenant), p.projectNo, graph, tenant,
                                            ws.withPlan(row.task.taskNo, row.plan.copy(column = to.key)).logged(userName, "نُقلت «${row.task.taskName}» إلى ${to.title}")))
                                    }
                                }
                                PurchaseCard(Modifier.onGloballyPositioned { cardPos.value = it.positionInRoot() }
                                    .pointerInput(r, ws) { BoardDragHandler(r, dragging, cardPos, dragPos, colBounds, onMove)(this) }) {
                                    Text(r.task.taskName.ifBlank { r.task.taskNo }, color = purchaseInk, fontSize = 13.sp)
                                    Text(r.task.assignedTo, color = purchaseMuted, fontSize = 11.sp)
                                }
                            }
                        }
                    }
                }
            }
            WsTab.Resources -> {
                val loads = pmWorkload(schedule, ws.capacityHours)
                if (loads.isEmpty()) item("none") { Text("لا توجد مهام مسندة بعد.", color = purchaseMuted) }
                items(loads, key = { it.person }) { load -> ElevatedCard { ResourcesLoadContent(load) } }
            }
            else -> {
                val base = ws.baseline
                item("baseline") {
                    PurchaseCard {
                        Text(base?.let { "خط الأساس ${it.savedAt.take(16).replace('T', ' ')}" } ?: "لا يوجد خط أساس محفوظ.", color = purchaseInk)
                        Button({
                            val leaves = schedule.leaves
                            save(ws.copy(baseline = PmBaseline(pmNow(), leaves.sumOf { it.plannedCost },
                                leaves.associate { it.task.taskNo to (it.start.toString() to it.finish.toString()) },
                                costs = leaves.associate { it.task.taskNo to it.plannedCost })).logged(userName, "حُفظ خط الأساس"))
                        }) { Text("حفظ خط الأساس") }
                    }
                }
                items(schedule.rows, key = { "c:" + it.task.taskNo }) { r ->
                    val x = base?.tasks?.get(r.task.taskNo)
                    val ds = x?.let { pmDate(it.first) }?.let { ChronoUnit.DAYS.between(it, r.start).toInt() }
                    val df = x?.let { pmDate(it.second) }?.let { ChronoUnit.DAYS.between(it, r.finish).toInt() }
                    val dc = base?.costs?.get(r.task.taskNo)?.let { r.plannedCost - it }
                    ElevatedCard { CompareTabItem(x, r, ds, df, dc) }
                }
            }
        }
    }
}
