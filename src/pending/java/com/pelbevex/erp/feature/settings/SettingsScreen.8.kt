/*
 * Two private settings pages lay out rows in a shared page column and card, binding each toggle to
 * a flag kept in graph.settings and linking to other screens through callbacks from the caller.
 * Each toggle reads its flag as Compose state and writes changes by launching the matching
 * settings setter in a coroutine, so the switch shows the new position only after the flow emits
 * the stored value. Navigation is left to the caller, which supplies onSync, onUsers and
 * onBackups.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Sync
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

@Composable private fun RemoteSettingsPage(
    graph: AppGraph,
    onSync: () -> Unit,
    onUsers: () -> Unit
) {
    // The scope is tied to this composition, so a write still running is cancelled if the page
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Until the flow's first emission the toggle shows off, even when the stored value is true.
    val enabled by graph.settings.remoteControlFlow.collectAsState(initial = false)
    SettingsPageColumn {
        SettingsCard {
            // Remembering the callback, keyed on scope and graph, keeps the same lambda across
            // recompositions; a new one is built only when either key changes.
            ToggleSettingsRow(
                title = "السماح بالتحكم عن بُعد",
                subtitle = "يسمح باتصال إدارة CONTOSO فقط عند تفعيلك له وبوجود جلسة مصرح بها.",
                checked = enabled,
                onCheckedChange = remember(scope, graph) { { checked -> scope.launch { graph.settings.setRemoteControl(checked) } } }
            )
            SettingsThinDivider()
            CompactLinkRow(
                title = "مركز المزامنة",
                subtitle = "حالة الاتصال والبيانات المعلقة",
                icon = Icons.Default.Sync,
                onClick = onSync
            )
            SettingsThinDivider()
            CompactLinkRow(
                title = "الأجهزة والجلسات",
                subtitle = "مراجعة الأجهزة المتصلة والجلسات النشطة",
                icon = Icons.Default.Devices,
                onClick = onUsers
            )
        }
    }
}

/**
 * Built like RemoteSettingsPage: a backups link, then an auto-cleanup toggle stored through
 * graph.settings.
 */
@Composable private fun StorageSettingsPage(graph: AppGraph, onBackups: () -> Unit) {
    val scope = rememberCoroutineScope()
    // As with remote control, this starts at false until the stored value arrives.
    val autoCleanup by graph.settings.storageAutoCleanupFlow.collectAsState(initial = false)
    SettingsPageColumn {
        SettingsCard {
            CompactLinkRow(
                title = "النسخ الاحتياطي والاستعادة",
                subtitle = "النسخ المشفرة وطلبات الاستعادة",
                icon = Icons.Default.Backup,
                onClick = onBackups
            )
            SettingsThinDivider()
            ToggleSettingsRow(
                title = "تنظيف الملفات المؤقتة تلقائيًا",
                subtitle = "يحذف الملفات المؤقتة فقط دون حذف بيانات ERP أو المرفقات المحفوظة.",
                checked = autoCleanup,
                onCheckedChange = remember(scope, graph) { { checked -> scope.launch { graph.settings.setStorageAutoCleanup(checked) } } }
            )
        }
    }
}
