/*
 * The trash: items deleted in the last 60 days (NativeSyncRepository.trashItems), newest first,
 * each with its days left and a restore button.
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
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.TrashItem
import com.pelbevex.erp.feature.common.ErpSettingsTopBar

/** Reloads the trash list into [rows]; a failure goes to [message]. */
internal suspend fun reload(
    tenant: String,
    rows: MutableState<List<TrashItem>>,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    graph: AppGraph,
) {
    loading.value = true
    runCatching { graph.nativeSyncRepository.trashItems(tenant) }
        .onSuccess { rows.value = it }
        .onFailure { message.value = it.message }
    loading.value = false
}

@Composable
internal fun TrashItemCard(item: TrashItem, onRestore: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.title.ifBlank { item.entityId }, style = MaterialTheme.typography.titleSmall)
                Text("${item.category} · يُحذف نهائيًا بعد ${item.daysRemaining} يومًا", style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            FilledTonalButton(onClick = onRestore, content = ComposableSingletonsTrashScreenKt.restoreButtonContent)
        }
    }
}

@Composable
fun TrashScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val tenant = user?.tenantId.orEmpty()
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<TrashItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val message = remember { mutableStateOf<String?>(null) }
    val reloadAction = remember(tenant) { ReloadTrashAction(tenant, rows, loading, message, graph) }
    LaunchedEffect(tenant) { reloadAction(this) }

    Scaffold(topBar = { ErpSettingsTopBar(title = "سلة المهملات", onBack = onBack) }) { pad ->
        val items = rows.value
        val itemContent = TrashItemContent(items, scope, graph, tenant, rows, loading, message)
        LazyColumn(
            Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item { Card { ComposableSingletonsTrashScreenKt.safeDeletionBanner() } }
            message.value?.let { m -> item { Text(m, color = MaterialTheme.colorScheme.error) } }
            if (loading.value) item { CircularProgressIndicator() }
            else if (items.isEmpty()) item { Text("سلة المهملات فارغة.", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            items(items.size, key = { items[it].key }) { index -> itemContent(this, index) }
        }
    }
}
