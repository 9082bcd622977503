/*
 * Renders the notification settings page as a scrolling list of per-category switches, each backed
 * by its own settings flow on the app graph. Every row reads its value from a flow collected as
 * Compose state and writes changes back by launching updateNotification with a fixed category key.
 * An optional card at the top asks the host to request the system notification permission. No
 * local copy of the switch values is kept, so a row changes only after its flow emits the stored
 * value.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

@Composable
private fun NotificationsSettingsPage(
    graph: AppGraph,
    androidPermissionMissing: Boolean,
    onRequestPermission: () -> Unit
) {
    // This scope is cancelled when the page leaves composition, so an update launched just before
    // leaving may not finish.
    val scope = rememberCoroutineScope()
    // With initial = true, every switch renders as on until its flow first emits, so a stored
    // false briefly shows as on.
    val codex by graph.settings.notificationCodexFlow.collectAsState(initial = true)
    val responses by graph.settings.notificationResponsesFlow.collectAsState(initial = true)
    val usage by graph.settings.notificationUsageFlow.collectAsState(initial = true)
    val marketing by graph.settings.notificationMarketingFlow.collectAsState(initial = true)
    val groupChats by graph.settings.notificationGroupChatsFlow.collectAsState(initial = true)
    val health by graph.settings.notificationHealthFlow.collectAsState(initial = true)
    val projects by graph.settings.notificationProjectsFlow.collectAsState(initial = true)
    val tasks by graph.settings.notificationTasksFlow.collectAsState(initial = true)
    val customModels by graph.settings.notificationCustomModelsFlow.collectAsState(initial = true)
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 8.dp)
    ) {
        // The card shows only when the caller reports the permission missing, and tapping it just
        // calls onRequestPermission. The spacer sits in the same item, so it goes away with the
        // card.
        if (androidPermissionMissing) {
            item {
                SettingsCard {
                    CompactLinkRow("السماح بإشعارات Android", "يلزم إذن النظام لإظهار التنبيهات", Icons.Default.NotificationsActive, onRequestPermission)
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        // The toggled value is saved under the key "codex". The switch does not flip on the click
        // itself but only when codex is recomposed with the new value from its flow.
        item { NotificationStatusRow("Codex", codex) { scope.launch { graph.settings.updateNotification("codex", it) } } }
        item { SettingsSeparator() }
        item { NotificationStatusRow("الردود", responses) { scope.launch { graph.settings.updateNotification("responses", it) } } }
        item { SettingsSeparator() }
        item { NotificationStatusRow("الاستخدام", usage) { scope.launch { graph.settings.updateNotification("usage", it) } } }
        item { SettingsSeparator() }
        item { NotificationStatusRow("التسويق", marketing) { scope.launch { graph.settings.updateNotification("marketing", it) } } }
        item { SettingsSeparator() }
        item { NotificationStatusRow("محادثات المجموعة", groupChats) { scope.launch { graph.settings.updateNotification("groupChats", it) } } }
        item { SettingsSeparator() }
        item { NotificationStatusRow("الصحة", health) { scope.launch { graph.settings.updateNotification("health", it) } } }
        item { SettingsSeparator() }
        item { NotificationStatusRow("المشاريع", projects) { scope.launch { graph.settings.updateNotification("projects", it) } } }
        item { SettingsSeparator() }
        item { NotificationStatusRow("المهام", tasks) { scope.launch { graph.settings.updateNotification("tasks", it) } } }
        item { SettingsSeparator() }
        // No separator follows this row, because separators are only placed between rows.
        item { NotificationStatusRow("النماذج المخصصة", customModels) { scope.launch { graph.settings.updateNotification("customModels", it) } } }
    }
}
