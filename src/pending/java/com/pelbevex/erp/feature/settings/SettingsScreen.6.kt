/*
 * Builds two settings UI pieces: a tappable title row with a status label, and a security page of
 * three tappable entries. The row holds no state of its own, so each tap only reports the inverted
 * flag through onChange, and the caller must pass the new value back in. The security page keeps a
 * remembered flag that shows the password dialog.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.AppGraph

@Composable
private fun NotificationStatusRow(title: String, enabled: Boolean, onChange: (Boolean) -> Unit) {
    // The whole row is the tap target, and it reports !enabled, so two quick taps before
    // recomposition both send the same value.
    Row(
        Modifier.fillMaxWidth().height(58.dp).clickable { onChange(!enabled) }.padding(horizontal = 8.dp),
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // Weight 1f lets the title fill the leftover width, which pushes the status label to the
        // row's end.
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall, fontSize = 15.sp)
        // The label is picked only from enabled, so it shows the last value the caller passed in,
        // not a pending change.
        Text(
            if (enabled) "مفعل" else "موقف",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            fontSize = 14.sp
        )
    }
}

@Composable
private fun SecuritySettingsPage(graph: AppGraph, onAppLock: () -> Unit, onUsers: () -> Unit, onSignedOut: () -> Unit) {
    // remember keeps the flag across recompositions but not across configuration changes, so the
    // dialog closes on rotation.
    val passwordDialog = remember { mutableStateOf(false) }
    if (passwordDialog.value) {
        // Dismissing the dialog clears the flag, and onSignedOut passes straight through for the
        // dialog to call.
        AccountPasswordDialog(graph, { passwordDialog.value = false }, onSignedOut)
    }
    // Each entry pads its own clickable area vertically, so the touch target is larger than the
    // text.
    SettingsPageColumn(PaddingValues(16.dp, 2.dp)) {
        Text(
            "قفل التطبيق",
            Modifier.fillMaxWidth().clickable { onAppLock() }.padding(vertical = 12.dp)
        )
        Text(
            "كلمة المرور",
            Modifier.fillMaxWidth().clickable { passwordDialog.value = true }.padding(vertical = 12.dp)
        )
        Text(
            "المستخدمون",
            Modifier.fillMaxWidth().clickable { onUsers() }.padding(vertical = 12.dp)
        )
    }
}
