/*
 * Provides shared helpers for the ERP screens: a permission check on the signed-in user,
 * two-decimal money formatting, and two connectivity indicators. SyncBanner draws from a snapshot
 * supplied by the caller and hands refresh requests back through onRefresh. ConnectionHint reads
 * the ConnectionState object directly and shows nothing while online.
 */
package com.pelbevex.erp.feature.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.ConnectionState
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.ui.theme.PelbevexDimensions
import java.text.NumberFormat
import java.util.Locale

/**
 * A null user never passes. System or tenant owners pass every check; anyone else needs a matching
 * entry in permissions, compared case-insensitively, so "sales.view" matches "SALES.VIEW".
 */
fun AuthUser?.hasPermission(code: String): Boolean {
    if (this == null) return false
    return isSystemOwner || isTenantOwner || permissions.any { it.equals(code, true) }
}

/** The same check in the call form most screens use: hasPermission(user, "CanViewSales"). */
@JvmName("hasPermissionOf")
fun hasPermission(user: AuthUser?, code: String): Boolean = user.hasPermission(code)

/**
 * Locale.US keeps the separators the same whatever the device locale, so 1234.5 becomes
 * "1,234.50". A new formatter is built on every call.
 */
fun money(value: Double): String = NumberFormat.getNumberInstance(Locale.US).apply {
    minimumFractionDigits = 2
    maximumFractionDigits = 2
}.format(value)

@Composable
fun SyncBanner(snapshot: NativeErpSnapshot?, refreshing: Boolean, onRefresh: () -> Unit) {
    // A null snapshot, meaning data is still loading, counts as offline, so the banner uses the
    // error colour until a snapshot arrives.
    val online = snapshot?.online == true
    Surface(color = if (online) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.errorContainer) {
        Row(Modifier.fillMaxWidth().padding(horizontal = PelbevexDimensions.space12, vertical = PelbevexDimensions.space8), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(PelbevexDimensions.space8)) {
            Icon(if (online) Icons.Filled.CloudDone else Icons.Filled.CloudOff, null, modifier = Modifier.size(18.dp))
            // A blank message falls back to a connected or offline label chosen by online. Only a
            // null snapshot or a null message shows the loading text.
            Text(snapshot?.syncMessage?.ifBlank { if (online) "متصل" else "غير متصل — يُحفظ على الجهاز" } ?: "جاري تحميل البيانات...", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // The chip only displays information: its click does nothing, and it appears only when
            // the pending count is above zero.
            if ((snapshot?.pendingOperations ?: 0) > 0) AssistChip(onClick = {}, label = { Text("معلّق ${snapshot?.pendingOperations}") })
            // Disabling the button while refreshing stops repeated taps from starting overlapping
            // refreshes.
            IconButton(onClick = onRefresh, enabled = !refreshing, modifier = Modifier.sizeIn(minWidth = PelbevexDimensions.touchTarget, minHeight = PelbevexDimensions.touchTarget)) { Icon(Icons.Filled.Refresh, "تحديث") }
        }
    }
}

@Composable
fun ConnectionHint() {
    val state = ConnectionState
    // The early return comes before remember, so the dialog flag starts closed each time the hint
    // reappears.
    if (!state.offline) return
    var open by remember { mutableStateOf(false) }
    val tint = Color(0xFFDC2626)
    IconButton(onClick = { open = true }) {
        Icon(Icons.Outlined.ErrorOutline, "غير متصل", tint = tint)
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text("غير متصل أو خدمة غير متاحة") },
            icon = { Icon(Icons.Filled.CloudOff, null, tint = tint) },
            containerColor = Color.White,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                    Text("يمكنك متابعة العمل؛ كل ما تحفظه يبقى على الجهاز ويُرسَل تلقائيًا عند عودة الاتصال.")
                    // The queued-operations line appears only when at least one operation is
                    // waiting.
                    if (state.pending > 0) Text("عمليات بانتظار الإرسال: ${state.pending}", style = MaterialTheme.typography.labelLarge)
                    Text("تأكد من اتصال الإنترنت، أو أن الخادم يعمل.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = { TextButton(onClick = { open = false }) { Text("حسنًا") } },
        )
    }
}
