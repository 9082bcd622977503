/*
 * Shows a tenant's payment device settings and lets permitted users edit each provider's terminal
 * ID, merchant ID, connection mode and enabled flag. The list starts as
 * `PaymentProviderConfig.supported` and is replaced by the repository snapshot once it loads.
 * Tapping edit stores the provider in `editing`, which opens a dialog with its own field copies.
 * Saving closes the dialog, saves the changed copy, and then shows the snapshot the save returns so the
 * list shows what the repository holds.
 */
package com.pelbevex.erp.feature.payments

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DevicesOther
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.PaymentProviderConfig
import com.pelbevex.erp.feature.common.AppCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.feature.common.OpsSmallButton
import com.pelbevex.erp.feature.purchases.purchaseDarkGreen
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.feature.purchases.purchaseSectionTitle
import com.pelbevex.erp.feature.purchases.purchaseTextDark
import com.pelbevex.erp.feature.purchases.purchaseTextMuted
import com.pelbevex.erp.ui.theme.PelbevexDimensions

import kotlinx.coroutines.launch

@Composable
fun PaymentDevicesScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    // A null user gives an empty tenant ID, and the load below is then skipped.
    val tenantId = user?.tenantId.orEmpty()
    // Access is granted to system owners, tenant owners, or users holding the `CanManageSettings`
    // permission. A null user fails every check, so it gets `false`.
    val canManage = user?.isSystemOwner == true || user?.isTenantOwner == true || user?.permissions?.contains("CanManageSettings") == true
    val scope = rememberCoroutineScope()
    // This built-in list is what appears before the snapshot arrives. It stays on screen if the
    // load fails.
    var providers by remember { mutableStateOf(PaymentProviderConfig.supported) }
    // A non-null value here is what makes the edit dialog at the end of this function appear.
    var editing by remember { mutableStateOf<PaymentProviderConfig?>(null) }
    // Load and save failures share this one message slot. A later failure overwrites an earlier
    // one.
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on the tenant ID, so the load runs again if the signed-in tenant changes. This runs
    // whether or not the user may manage settings.
    LaunchedEffect(tenantId) {
        // Any exception is caught here. If it carries no message, the fixed fallback text is shown
        // instead.
        if (tenantId.isNotBlank()) runCatching { graph.nativeSyncRepository.snapshot(tenantId, false).paymentProviders }.onSuccess { providers = it }.onFailure { message = it.message ?: "تعذر تحميل إعدادات أجهزة الدفع." }
    }
    Scaffold(topBar = { PurchasePageBar("أجهزة الدفع", onBack) }, containerColor = purchasePage) { padding ->
        if (!canManage) Box(modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp)) { Text("لا تملك صلاحية إدارة إعدادات أجهزة الدفع.") }
        else LazyColumn(modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = PelbevexDimensions.screenHorizontal), contentPadding = PaddingValues(vertical = PelbevexDimensions.space14), verticalArrangement = Arrangement.spacedBy(PelbevexDimensions.space10)) {
            item { purchaseSectionTitle("أجهزة الدفع المدعومة") }
            message?.let { item { Text(it, color = MaterialTheme.colorScheme.primary) } }
            // Provider keys serve as LazyColumn item keys, so they must be unique within the list.
            items(providers, key = { it.key }) { provider ->
                AppCard {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Icon(Icons.Default.DevicesOther, null, tint = purchaseDarkGreen)
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(provider.arabicName, fontWeight = FontWeight.Bold, color = purchaseTextDark)
                            Text(provider.name, style = MaterialTheme.typography.labelSmall, color = purchaseTextMuted)
                            Text("الوضع: ${provider.connectionMode} - ${if (provider.enabled) "مفعل" else "غير مفعل"}", style = MaterialTheme.typography.labelSmall, color = purchaseTextMuted)
                        }
                        OpsSmallButton("تعديل", Icons.Default.Settings) { editing = provider }
                    }
                    // This line appears only when at least one ID is set, and a blank ID shows as
                    // a dash. For example, terminal "T1" with a blank merchant renders both labels
                    // with "T1" and "-".
                    if (provider.terminalId.isNotBlank() || provider.merchantId.isNotBlank()) Text("الجهاز: ${provider.terminalId.ifBlank { "-" }} - المحل: ${provider.merchantId.ifBlank { "-" }}", modifier = Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelSmall, color = purchaseTextMuted)
                }
            }
        }
    }
    // The dialog is composed only while `editing` is non-null. Its remembered fields are dropped
    // when it closes, so each opening starts again from the provider's stored values.
    editing?.let { provider ->
        var terminal by remember(provider.key) { mutableStateOf(provider.terminalId) }
        var merchant by remember(provider.key) { mutableStateOf(provider.merchantId) }
        var mode by remember(provider.key) { mutableStateOf(provider.connectionMode) }
        var enabled by remember(provider.key) { mutableStateOf(provider.enabled) }
        ErpSheetDialog(title = { Text(provider.arabicName) }, onDismissRequest = { editing = null }, confirmButton = {
            TextButton(onClick = {
                val updated = provider.copy(enabled = enabled, terminalId = terminal.trim(), merchantId = merchant.trim(), connectionMode = mode.trim().ifBlank { "Manual" })
                editing = null
                scope.launch { runCatching { graph.nativeSyncRepository.savePaymentProvider(tenantId, updated) }.onSuccess { providers = it.paymentProviders }.onFailure { message = it.message ?: "تعذر حفظ إعداد الجهاز." } }
            }) { Text("حفظ") }
        }, dismissButton = { TextButton(onClick = { editing = null }) { Text("إلغاء") } }) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedTextField(value = terminal, onValueChange = { terminal = it }, label = { Text("Terminal ID") })
                OutlinedTextField(value = merchant, onValueChange = { merchant = it }, label = { Text("Merchant ID") })
                // The connection mode is free text. Only blank input is replaced, at save time.
                OutlinedTextField(value = mode, onValueChange = { mode = it }, label = { Text("Connection Mode") })
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) { Text("مفعل"); Switch(checked = enabled, onCheckedChange = { enabled = it }) }
            }
        }
    }
}
