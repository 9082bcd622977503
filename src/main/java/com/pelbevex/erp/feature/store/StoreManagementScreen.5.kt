/*
 * Shows one store order in a window with its customer, channel, total and current status, and lets
 * the user advance or cancel it. The confirm button and the cancel dialog both post a status to
 * the order's status endpoint through the caller's act, whose success callback closes the window
 * and then calls onChanged so the caller can reload. The confirm button targets the first
 * non-cancelling step from nextSteps, or only closes when there is none. Cancelling goes through a
 * separate confirmation dialog driven by local state.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.feature.accounting.AccountingWindow
import org.json.JSONObject

/** نافذة حالة الطلب: نقل إلى الخطوة التالية المتاحة + إلغاء. */
@Composable
private fun StoreOrderWindow(
    api: StoreAdminApi,
    o: StoreOrder,
    canManage: Boolean,
    act: (suspend () -> Unit, String, () -> Unit) -> Unit,
    onClose: () -> Unit,
    onChanged: () -> Unit,
) {
    val ctx = LocalContext.current
    val steps = nextSteps(o)
    // Remembered across recompositions; it only controls whether the cancel confirmation dialog is
    // shown.
    var cancelAsk by remember { mutableStateOf(false) }

    // Posts the new status to the backend, then closes the window and refreshes.
    fun move(step: String) {
        act({ api.post("/orders/${enc(o.orderNo)}/status", JSONObject().put("status", step)) }, "الطلب ${o.orderNo}: $step") { onClose(); onChanged() }
    }

    // First next step that is not a cancellation.
    val forward = steps.firstOrNull { it != "ملغي" }
    // With a forward step, the button reads "move to" that step and is enabled only when canManage
    // is true. With no forward step, it reads "close" and stays enabled so even a viewer can
    // dismiss.
    AccountingWindow(
        title = "الطلب ${o.orderNo}",
        onDismiss = onClose,
        confirmText = forward?.let { "نقل إلى «$it»" } ?: "إغلاق",
        confirmEnabled = forward == null || canManage,
        onConfirm = { if (forward != null) move(forward) else onClose() },
    ) {
        InfoRow("العميل", o.customer)
        InfoRow("القناة", o.channel)
        InfoRow("الإجمالي", o.total.asMoney(ctx, true))
        InfoRow("الحالة الحالية", o.statusLabel)
        Spacer(Modifier.height(6.dp))
        // The banner mirrors the confirm button's case: no permission, final state, or the step
        // that will be applied.
        when {
            !canManage ->
                AppMessageBanner("اطّلاع — ليس لديك صلاحية إدارة الطلبات.", AppMessageTone.Info, Modifier.fillMaxWidth())
            forward == null ->
                AppMessageBanner("الطلب في حالته النهائية — لا يوجد نقل متاح.", AppMessageTone.Info, Modifier.fillMaxWidth())
            else ->
                AppMessageBanner("سيُنقل الطلب إلى «$forward» عبر الباك.", AppMessageTone.Info, Modifier.fillMaxWidth())
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Both buttons send the same text built by whatsappStoreOrderText to the customer's
            // phone.
            WhatsAppButton(phone = o.customerPhone, message = whatsappStoreOrderText(o))
            SmsButton(phone = o.customerPhone, message = whatsappStoreOrderText(o))
        }
        // Compares the raw status code, so the cancel pill is hidden once the order is completed
        // or cancelled.
        if (o.status != "completed" && o.status != "cancelled") {
            ActionPill("إلغاء الطلب", danger = true, onClick = { cancelAsk = true })
        }
    }
    // Drawn outside AccountingWindow and layered on top of it. Confirming clears cancelAsk before
    // calling act, so the dialog closes at once, and a successful post closes the order window
    // too.
    if (cancelAsk) {
        AlertDialog(
            onDismissRequest = { cancelAsk = false },
            confirmButton = {
                TextButton(onClick = {
                    cancelAsk = false
                    act({ api.post("/orders/${enc(o.orderNo)}/status", JSONObject().put("status", "ملغي")) }, "ألغي الطلب ${o.orderNo}") { onClose(); onChanged() }
                }) { Text("إلغاء الطلب") }
            },
            dismissButton = { TextButton(onClick = { cancelAsk = false }) { Text("إبقاء الطلب") } },
            title = { Text("إلغاء طلب ${o.orderNo}؟") },
            text = { Text("يُحرَّر حجز المخزون تلقائياً عبر الباك إذا كان مشطوباً.") },
        )
    }
}
