/*
 * Shows the current user's operational alerts and can post the important ones as Android
 * notifications. refresh() fetches a fresh snapshot for the tenant and builds alerts from it with
 * PelbevexProactiveAiEngine.notificationCenter. It then drops muted categories, reloads the read ids
 * from notificationState and hands the list to publishNew. The tenant id and the alerts, readIds
 * and refreshing state are shared by refresh, the permission callback, the top bar and each
 * AlertCard. Tapping a card marks it read and opens its screen, and snoozing hides its whole
 * category.
 */
package com.pelbevex.erp.feature.notifications

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material3.Badge
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.ai.PelbevexProactiveAiEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AlertSeverity
import com.pelbevex.erp.data.OperationalAlert
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.common.PelbevexPageSkeleton
import com.pelbevex.erp.feature.common.PelbevexSkeletonPreset
import com.pelbevex.erp.feature.common.hasPermission
import kotlinx.coroutines.launch

@Composable
fun NotificationsScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // A null user gives an empty tenant id, which turns refresh, the launch effect and publishNew
    // into no-ops.
    val tenantId = user?.tenantId.orEmpty()
    val allowed = user.hasPermission("CanViewDashboard")
    val scope = rememberCoroutineScope()
    // The initial value is the snapshot the repository already holds, so the list can render
    // before a refresh finishes; keying remember on tenantId resets it when the tenant changes.
    var snapshot by remember(tenantId) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenantId)) }
    var alerts by remember(tenantId) { mutableStateOf<List<OperationalAlert>>(emptyList()) }
    var readIds by remember(tenantId) { mutableStateOf<Set<String>>(emptySet()) }
    var refreshing by remember { mutableStateOf(false) }
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // The callback reads alerts when the grant arrives, so it publishes whatever the last
            // refresh produced; before any refresh the list is empty and publishNew returns at
            // once.
            scope.launch { publishNew(graph, tenantId, alerts) }
        }
    }

    fun refresh() {
        // The refreshing flag stops a second tap or effect from starting an overlapping fetch.
        if (tenantId.isBlank() || refreshing) return
        scope.launch {
            refreshing = true
            // Both a thrown exception and a null result take the elvis branch, which clears
            // refreshing and keeps the previous snapshot and alerts on screen.
            val fresh = runCatching { graph.nativeSyncRepository.snapshot(tenantId, true) }.getOrNull()
                ?: run { refreshing = false; return@launch }
            snapshot = fresh
            val built = PelbevexProactiveAiEngine.notificationCenter(fresh, user)
            // Muting is checked once per distinct category rather than per alert; for example,
            // five alerts in two categories cost two isCategoryMuted calls.
            val mutedCategories = built
                .map(OperationalAlert::category)
                .distinct()
                .filter { graph.proactiveAiState.isCategoryMuted(tenantId, it) }
                .toSet()
            alerts = built.filterNot { it.category in mutedCategories }
            // Read ids come back from notificationState rather than being tracked locally, so ids
            // marked read elsewhere show as read here too.
            readIds = graph.notificationState.readIds(tenantId)
            // Publishing needs the posting permission; without it, alerts wait until the
            // permission callback publishes them.
            if (graph.systemNotifications.canPost()) publishNew(graph, tenantId, alerts)
            refreshing = false
        }
    }

    // Runs again whenever the tenant or the permission result changes, and only when both allow
    // it.
    LaunchedEffect(tenantId, allowed) { if (tenantId.isNotBlank() && allowed) refresh() }

    fun markAllRead() {
        scope.launch {
            // Only the alerts currently listed are marked, so categories removed by snooze or
            // muting keep their unread state.
            graph.notificationState.markRead(tenantId, alerts.map { it.id })
            readIds = graph.notificationState.readIds(tenantId)
        }
    }

    // With four alerts of which one id is in readIds, unread is 3 and the title ends with " (3)".
    val unread = alerts.count { it.id !in readIds }
    Scaffold(topBar = {
        TopAppBar(
            title = { Text("التنبيهات والرسائل" + if (unread > 0) " ($unread)" else "") },
            actions = {
                IconButton(onClick = { markAllRead() }, enabled = alerts.isNotEmpty()) {
                    Icon(Icons.Default.DoneAll, contentDescription = "تعليم الكل كمقروء")
                }
            },
        )
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            if (!allowed) {
                ElevatedCard(Modifier.fillMaxWidth().padding(16.dp), elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp)) {
                    Text("لا تملك صلاحية عرض التنبيهات التشغيلية.", modifier = Modifier.padding(16.dp))
                }
            } else {
                // The banner only appears from Android 13, the first level where
                // POST_NOTIFICATIONS is a runtime permission the launcher can request.
                if (!graph.systemNotifications.canPost() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ElevatedCard(Modifier.fillMaxWidth().padding(16.dp), elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp)) {
                        Row(Modifier.fillMaxWidth().padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                            Icon(Icons.Default.NotificationsActive, contentDescription = null)
                            Column(Modifier.weight(1f)) {
                                Text("فعّل إشعارات Android")
                                Text("تُعرض التنبيهات التشغيلية المهمة على الجهاز فقط، دون خدمة إشعارات خارجية.", style = MaterialTheme.typography.bodySmall)
                            }
                            Button(onClick = { permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("تفعيل") }
                        }
                    }
                }
                // The skeleton shows only while the first load runs with no snapshot; later
                // refreshes keep the existing list visible.
                if (snapshot == null && refreshing) {
                    PelbevexPageSkeleton(Modifier.fillMaxSize(), PelbevexSkeletonPreset.LIST, 6)
                } else {
                    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        if (alerts.isEmpty()) item { Text("لا توجد تنبيهات حالياً") }
                        // Alert ids serve as LazyColumn keys, so two alerts with the same id in
                        // one list would fail.
                        items(alerts, key = { it.id }) { alert ->
                            AlertCard(
                                alert = alert,
                                read = alert.id in readIds,
                                onClick = {
                                    scope.launch {
                                        // Marking read runs in the background while onOpen
                                        // navigates straight away, without waiting for it.
                                        graph.notificationState.markRead(tenantId, listOf(alert.id))
                                        readIds = graph.notificationState.readIds(tenantId)
                                    }
                                    onOpen(alert.routeKey)
                                },
                                onSnooze = {
                                    scope.launch {
                                        // The category is removed from the local list at once;
                                        // readIds and the stored read state are left untouched.
                                        graph.proactiveAiState.muteCategory(tenantId, alert.category)
                                        alerts = alerts.filterNot { it.category == alert.category }
                                    }
                                },
                            )
                        }
                        item { Spacer(Modifier.height(8.dp)) }
                    }
                }
            }
        }
    }
}

/**
 * ينشر على الجهاز التنبيهات غير الإعلامية التي لم تُنشر بعد، ثم يسجّلها كمنشورة.
 */
private suspend fun publishNew(graph: AppGraph, tenantId: String, alerts: List<OperationalAlert>) {
    if (tenantId.isBlank() || alerts.isEmpty()) return
    // Only ids that notificationState reports as not yet published are kept, so alerts already
    // posted on an earlier refresh are not posted again.
    val unpublishedIds = graph.notificationState.unpublished(tenantId, alerts.map(OperationalAlert::id))
    // INFO alerts are never posted, and because they are never marked published they are filtered
    // out again on every call.
    val toPublish = alerts.filter { it.id in unpublishedIds && it.severity != AlertSeverity.INFO }
    graph.systemNotifications.publish(toPublish)
    // Ids are recorded after publish returns, so an exception from publish leaves them unpublished
    // for the next attempt.
    graph.notificationState.markPublished(tenantId, toPublish.map(OperationalAlert::id))
}

@Composable
private fun AlertCard(alert: OperationalAlert, read: Boolean, onClick: () -> Unit, onSnooze: () -> Unit) {
    // Unread cards take their color from severity, with critical using the error container; read
    // cards ignore this and use the plain surface color.
    val color = when (alert.severity) {
        AlertSeverity.CRITICAL -> MaterialTheme.colorScheme.errorContainer
        AlertSeverity.WARNING -> MaterialTheme.colorScheme.tertiaryContainer
        AlertSeverity.INFO -> MaterialTheme.colorScheme.surfaceVariant
    }
    ElevatedCard(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        colors = CardDefaults.elevatedCardColors(containerColor = if (read) MaterialTheme.colorScheme.surface else color),
        elevation = CardDefaults.elevatedCardElevation(defaultElevation = 0.dp),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(alert.title, style = MaterialTheme.typography.titleMedium)
                // The "new" badge and the severity color both disappear once the id is in readIds.
                if (!read) Badge { Text("جديد") }
            }
            Text(alert.message)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(alert.category, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                // Snooze is offered only for non-INFO alerts, the same ones publishNew would post
                // on the device.
                if (alert.severity != AlertSeverity.INFO) TextButton(onClick = onSnooze, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text("تأجيل هذا النوع") }
            }
        }
    }
}
