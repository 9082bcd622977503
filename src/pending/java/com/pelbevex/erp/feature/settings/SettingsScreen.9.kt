/*
 * Builds two private settings pages from shared settings layout helpers. The first shows a
 * diagnostics switch backed by a settings flow, plus a link out to sync. The second is a static
 * bug-report card whose only button hands control to the caller. Neither page navigates on its
 * own: the sync and parity actions are callbacks supplied by the host, and the switch's state
 * lives in the graph's settings rather than in the composable.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BugReport
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

@Composable
private fun DataSettingsPage(graph: AppGraph, onSync: () -> Unit) {
    // The scope is tied to this composition, so a write started from the toggle is cancelled if
    // the page leaves the composition.
    val scope = rememberCoroutineScope()
    // The value is false until the flow emits, so the switch can briefly show off even when
    // diagnostics are enabled.
    val diagnostics by graph.settings.dataDiagnosticsFlow.collectAsState(false)
    SettingsPageColumn {
        SettingsCard {
            // The switch keeps no local state of its own. It only launches the write, and the
            // checked value changes once the flow emits the new setting.
            ToggleSettingsRow(
                title = "بيانات التشخيص",
                subtitle = "يسمح بحفظ معلومات تقنية غير حساسة محليًا للمساعدة في تشخيص الأعطال.",
                checked = diagnostics,
                onCheckedChange = { enabled -> scope.launch { setDataDiagnosticsEnabled(graph, enabled) } },
            )
            SettingsThinDivider()
            CompactLinkRow("مركز المزامنة", "راجع البيانات المعلقة وحالة الربط", Icons.Default.Sync, onSync)
        }
        SettingsDescription("بيانات ERP الحساسة لا تُرسل إلى مزود خارجي عند استخدام مسار Northwind Secure AI.")
    }
}

@Composable
private fun BugReportSettingsPage(onParity: () -> Unit) {
    SettingsPageColumn {
        SettingsCard {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it and the title text carries the meaning.
            Icon(Icons.Default.BugReport, null, Modifier.size(28.dp))
            Text(
                "الإبلاغ عن خلل",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "قبل إرسال البلاغ يمكنك مراجعة حالة التكافؤ والتكاملات للتأكد من حالة الوحدة المتأثرة.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The button only invokes onParity; any checking happens in the caller.
            Button(onParity, Modifier.fillMaxWidth()) { Text("فحص التكاملات") }
        }
        }
    }
}
