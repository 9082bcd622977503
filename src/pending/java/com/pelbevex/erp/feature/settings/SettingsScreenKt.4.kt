/*
 * Builds settings-screen pieces: a radio choice row and a sync status card. The card seeds its
 * snapshot by peeking `graph.nativeSyncRepository`, then follows `observeSnapshots` while a tenant
 * is set, so repository updates redraw the status text. Its sync button flushes pending
 * operations, refreshes the snapshot and re-reads it, with a spinner shown meanwhile. Tapping
 * elsewhere on the card calls `onSyncCenter`.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

/**
 * Only the radio button reacts to taps; the list item itself has no click handler.
 */
@Composable
private fun SettingsChoiceRow(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    ListItem(
        leadingContent = { RadioButton(selected = selected, onClick = onClick) },
        headlineContent = { Text(title) },
    )
}

@Composable
private fun SettingsSyncCard(
    graph: AppGraph,
    tenant: String,
    onSyncCenter: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keyed on `tenant`, so a tenant change re-peeks the new tenant's snapshot instead of keeping
    // the previous tenant's value until a flow emission arrives.
    val snapshotState = remember(tenant) { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)) }
    // Not keyed on `tenant`, so a refresh already in flight keeps the spinner visible across a
    // tenant change.
    val refreshingState = remember { mutableStateOf(false) }

    // Keep the snapshot in step with the repository while a tenant is signed in.
    LaunchedEffect(tenant) {
        // With a blank tenant nothing is collected and the snapshot stays at whatever the peek
        // returned; a new `tenant` key cancels this collector and starts one for the new tenant.
        if (tenant.isBlank()) return@LaunchedEffect
        graph.nativeSyncRepository.observeSnapshots(tenant).collect { snapshotState.value = it }
    }

    val snapshot = snapshotState.value
    // A null snapshot counts as offline with zero pending operations.
    val isOnline = snapshot?.online == true
    val pending = snapshot?.pendingOperations ?: 0
    // The first matching branch wins, so with 3 pending operations during a manual refresh the
    // refreshing text shows instead of the count, and 3 pending while online shows the count
    // instead of the synced text.
    val status = when {
        tenant.isBlank() -> "سجّل الدخول لمزامنة بياناتك"
        snapshot == null -> "جاري فحص المزامنة"
        refreshingState.value -> "جاري المزامنة…"
        pending > 0 -> "$pending عملية بانتظار المزامنة"
        isOnline -> "تمت المزامنة"
        else -> "غير متصل — تُحفظ العمليات وتُرسل عند الاتصال"
    }

    // The whole card is clickable and opens the sync center; taps on the inner icon button are
    // handled by that button instead.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surface,
        onClick = onSyncCenter,
    ) {
        Row(
            Modifier.padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text("حالة المزامنة", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
                Text(
                    status,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (tenant.isBlank()) {
                    Text(
                        "سجّل الدخول أولاً ثم تفعّل زر المزامنة من القائمة المنسدلة.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            IconButton(
                onClick = {
                    if (tenant.isBlank()) {
                        // Nothing to sync without a tenant.
                        return@IconButton
                    }
                    refreshingState.value = true
                    scope.launch {
                        // Each step is wrapped separately, so a failed flush still lets the
                        // refresh run, and neither failure stops the flag reset below; errors are
                        // discarded without being shown.
                        runCatching { graph.nativeSyncRepository.flushPending(tenant) }
                        runCatching { graph.nativeSyncRepository.refreshSnapshot(tenant) }
                        // Writes the peeked snapshot straight into state, so the card updates
                        // without waiting for the observed flow.
                        snapshotState.value = graph.nativeSyncRepository.peekSnapshot(tenant)
                        // Runs after both steps whether they succeeded or failed, which stops the
                        // spinner.
                        refreshingState.value = false
                    }
                },
                enabled = tenant.isNotBlank(),
            ) {
                if (refreshingState.value) {
                    // Sized at 24 by 24 dp, the same as the icon it replaces, so the button does
                    // not change size while syncing.
                    androidx.compose.material3.CircularProgressIndicator(
                        modifier = Modifier.height(24.dp).width(24.dp),
                        strokeWidth = 2.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                } else {
                    Icon(
                        Icons.Outlined.Sync,
                        contentDescription = if (tenant.isBlank()) {
                            "سجّل الدخول لتفعيل المزامنة"
                        } else {
                            "مزامنة الآن"
                        },
                        tint = if (tenant.isBlank()) {
                            // Lowered alpha dims the icon to match the disabled button when no
                            // tenant is signed in.
                            MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
                        } else {
                            MaterialTheme.colorScheme.primary
                        },
                    )
                }
            }
        }
    }
}
