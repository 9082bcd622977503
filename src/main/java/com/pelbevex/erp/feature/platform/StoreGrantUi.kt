package com.pelbevex.erp.feature.platform

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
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
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.common.ErrorLine
import com.pelbevex.erp.ui.theme.toned
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
internal fun SubscriberStoreGrantSection(graph: AppGraph, s: PlatformSubscriber, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // The same URL serves both the initial GET and the grant POST, and Uri.encode keeps the
    // tenantId inside a single path segment even if it contains slashes or spaces.
    val path = "/api/v1/storefront/admin/stores/${Uri.encode(s.tenantId)}/grant"
    // State is keyed on tenantId, so switching to another subscriber resets it to null and shows
    // the loading text instead of the previous store's grant; busy and err are not keyed and carry
    // over.
    val state = remember(s.tenantId) { mutableStateOf<StoreGrantState?>(null) }
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    // Posts the desired allowed flag with an empty note and replaces the whole state with the
    // server's reply, so visibility, reasons and the last decision refresh together. On failure
    // the old state stays and only the error text changes.
    fun update(value: Boolean) {
        scope.launch {
            busy.value = true
            runCatching {
                graph.apiClient.post(path, JSONObject().put("allowed", value).put("note", "")).body
            }.onSuccess { state.value = StoreGrantState.of(it); err.value = null; onDone(if (value) "مُنح المتجر الإلكتروني لـ ${s.companyName}." else "سُحب المتجر الإلكتروني من ${s.companyName}.") }
                .onFailure { err.value = it.serverMessage() }
            // Runs after either outcome, because runCatching absorbs the failure, so the controls
            // always unlock again.
            busy.value = false
        }
    }

    // الحالة الحالية للمتجر — تُجلب من الـ ERP ولا تُخزَّن محلياً.
    LaunchedEffect(s.tenantId) {
        // Re-runs whenever tenantId changes. If the read fails, state stays null, so the switch
        // stays disabled and the loading text remains while the error line explains why.
        runCatching { graph.apiClient.get(path).body }
            .onSuccess { state.value = StoreGrantState.of(it) }
            .onFailure { err.value = it.serverMessage() }
    }

    HorizontalDivider()
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Storefront, null, tint = toned(0xFF0F3D3E))
        Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text("المتجر الإلكتروني", fontWeight = FontWeight.Bold)
            val st = state.value
            Text(when {
                st == null -> "جارٍ قراءة الحالة…"
                st.allowed -> "ممنوح للحساب"
                else -> "غير ممنوح"
            }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        }
        // The switch is shown as on only when allowed is exactly true. It is disabled until a
        // state has loaded and while a post is in flight, which prevents overlapping grant
        // requests.
        Switch(checked = state.value?.allowed == true, onCheckedChange = { update(it) }, enabled = !busy.value && state.value != null)
    }
    state.value?.let { st ->
        Surface(shape = RoundedCornerShape(12.dp), color = toned(if (st.visible) 0xFF15803D else 0xFFB45309).copy(alpha = 0.1f)) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    if (st.visible) "المتجر ظاهر ويعمل للعملاء" else "المتجر لا يظهر للعملاء",
                    color = toned(if (st.visible) 0xFF15803D else 0xFFB45309),
                    fontWeight = FontWeight.SemiBold,
                )
                Text("مُعدّ: " + (if (st.configured) "نعم" else "لا") + " • منشور: " + (if (st.published) "نعم" else "لا"), fontSize = 12.5.sp)
                // At most four reasons are listed, whatever the server sends.
                st.reasons.take(4).forEach { r -> Text("• $r", fontSize = 12.sp) }
                // Shown only for a recorded decision with a non-blank author, and it keeps only
                // the first ten characters of changedAt.
                if (st.decided && st.changedBy.isNotBlank()) Text("آخر قرار: ${st.changedBy} ${st.changedAt.take(10)}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.5.sp)
            }
        }
    }
    // ممنوح لكنه غير ظاهر: يُعاد إرسال المنح
    if (state.value?.allowed == true && state.value?.visible != true) {
        // Re-sends allowed=true through the same update path, so the reply replaces the state and
        // hides this button once visible becomes true.
        OutlinedButton(onClick = { update(true) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) {
            Icon(Icons.Default.Visibility, null)
            Spacer(Modifier.width(6.dp))
            Text("إعادة إظهار المتجر للعملاء")
        }
    }
    // Only a successful update clears this message; a later successful read leaves it in place.
    err.value?.let { ErrorLine(it) }
}
