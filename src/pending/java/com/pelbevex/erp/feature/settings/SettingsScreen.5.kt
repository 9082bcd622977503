/*
 * Builds one toggle row per notification category for a settings list, passing a label and the
 * flag read through a per-category isXEnabled helper to NotificationStatusRow. A toggle hands the
 * new value to graph.updateNotifications in a coroutine on the given scope. As LazyItemScope
 * extensions, these rows can only be called inside a lazy list item.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

// Notification settings rows: each row reads one notification flag and saves changes to it.
@Composable
private fun LazyItemScope.ResponsesStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, responses: androidx.compose.runtime.State<Boolean>) {
    // The lambda gets the current notification settings and returns a copy with only responses
    // changed, so the other flags keep their values. Launching on scope lets the toggle callback
    // return without waiting for the update.
    NotificationStatusRow("الاستجابات", isResponsesEnabled(responses)) { enabled -> scope.launch { graph.updateNotifications { it.copy(responses = enabled) } } }
}

@Composable
private fun LazyItemScope.UsageStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, usage: androidx.compose.runtime.State<Boolean>) {
    // The label, the isUsageEnabled reader and the copied usage field must all name the same
    // category, or a toggle would save a different flag than the one shown.
    NotificationStatusRow("الاستخدام", isUsageEnabled(usage)) { enabled -> scope.launch { graph.updateNotifications { it.copy(usage = enabled) } } }
}

@Composable
private fun LazyItemScope.MarketingStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, marketing: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("التسويق", isMarketingEnabled(marketing)) { enabled -> scope.launch { graph.updateNotifications { it.copy(marketing = enabled) } } }
}

@Composable
private fun LazyItemScope.GroupChatsStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, groupChats: androidx.compose.runtime.State<Boolean>) {
    // Each toggle starts its own coroutine, so several quick switches issue several separate
    // updates.
    NotificationStatusRow("الدردشات الجماعية", isGroupChatsEnabled(groupChats)) { enabled -> scope.launch { graph.updateNotifications { it.copy(groupChats = enabled) } } }
}

@Composable
private fun LazyItemScope.HealthStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, health: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("الصحة", isHealthEnabled(health)) { enabled -> scope.launch { graph.updateNotifications { it.copy(health = enabled) } } }
}

@Composable
private fun LazyItemScope.ProjectsStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, projects: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("المشروعات", isProjectsEnabled(projects)) { enabled -> scope.launch { graph.updateNotifications { it.copy(projects = enabled) } } }
}

@Composable
private fun LazyItemScope.TasksStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, tasks: androidx.compose.runtime.State<Boolean>) {
    NotificationStatusRow("المهام", isTasksEnabled(tasks)) { enabled -> scope.launch { graph.updateNotifications { it.copy(tasks = enabled) } } }
}

@Composable
private fun LazyItemScope.CustomModelsStatusRow(scope: kotlinx.coroutines.CoroutineScope, graph: AppGraph, customModels: androidx.compose.runtime.State<Boolean>) {
    // A new category follows this shape: a label, its own reader and its own copied field.
    NotificationStatusRow("نماذج مخصصة", isCustomModelsEnabled(customModels)) { enabled -> scope.launch { graph.updateNotifications { it.copy(customModels = enabled) } } }
}
