/*
 * The sync centre: this device's sync diagnostics for the tenant, the operations the server
 * rejected (each can be retried), and for owners the server's view of every device
 * (GET /api/v1/sync/center).
 */
package com.pelbevex.erp.feature.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.CloudSyncCenterDiagnostics
import com.pelbevex.erp.data.model.RejectedSyncOperation
import com.pelbevex.erp.data.model.SyncDiagnostics
import com.pelbevex.erp.feature.common.ErpSettingsTopBar
import kotlinx.coroutines.launch

@Composable
fun SyncCenterScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val owner = user?.isTenantOwner == true || user?.isSystemOwner == true
    val scope = rememberCoroutineScope()
    val diagnostics = remember { mutableStateOf<SyncDiagnostics?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val rejected = remember { mutableStateOf<List<RejectedSyncOperation>>(emptyList()) }
    val cloud = remember { mutableStateOf<CloudSyncCenterDiagnostics?>(null) }
    val busy = remember { mutableStateOf(false) }
    fun load(refresh: Boolean) = scope.launch {
        busy.value = true
        loadSyncCenter(owner, graph, tenant, refresh, diagnostics, error, rejected, cloud)
        busy.value = false
    }
    LaunchedEffect(tenant) { if (tenant.isNotBlank()) load(false) }

    Scaffold(topBar = { ErpSettingsTopBar(title = "مركز المزامنة", onBack = onBack) }) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error.value?.let { e -> item { Text(e, color = MaterialTheme.colorScheme.error) } }
            item {
                val d = diagnostics.value
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(if (d?.online == true) "متصل" else "غير متصل", style = MaterialTheme.typography.titleMedium)
                        if (d != null) {
                            Text("بانتظار الإرسال: ${d.pendingOperations}")
                            Text("سجلات محفوظة: ${d.cachedEntities}")
                            Text("مرفوضة: ${d.rejectedOperations}")
                            if (d.message.isNotBlank()) Text(d.message, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
            item { Button(enabled = !busy.value && tenant.isNotBlank(), onClick = { load(true) }) { Text("مزامنة وفحص الآن") } }
            if (rejected.value.isNotEmpty()) item { Text("عمليات رفضها الخادم", style = MaterialTheme.typography.titleMedium) }
            items(rejected.value, key = { it.operationId }) { op ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${op.entityType} · ${op.entityId}")
                            Text(op.reason, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                        }
                        TextButton(enabled = !busy.value, onClick = {
                            scope.launch { retryWithBusyFlag(busy, graph, tenant, op, diagnostics, rejected, error) }
                        }) { Text("إعادة المحاولة") }
                    }
                }
            }
            cloud.value?.let { c ->
                item {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text("الخادم", style = MaterialTheme.typography.titleMedium)
                            Text("أجهزة نشطة: ${c.activeDevices} · متأخرة: ${c.staleDevices}")
                            Text("معلّقة: ${c.pendingOperations} · فاشلة: ${c.failedOperations} · تعارضات: ${c.unresolvedConflicts}")
                            c.devices.forEach { Text("${it.deviceId}: ${it.status}", style = MaterialTheme.typography.bodySmall) }
                        }
                    }
                }
            }
        }
    }
}
