/*
 * Renders the account-closure part of a subscriber screen in Compose. It shows a status banner,
 * the closure actions that the subscriber's current flags allow, and at most one confirmation
 * dialog at a time. A single string state selects which dialog is open, and each dialog branch
 * keeps its own input state. Confirm buttons get the coroutine scope, the graph, the shared busy
 * flag and callbacks for onDone, for switching or closing the dialog and for setting the error
 * text. While busy is true every action button is disabled, a progress bar shows and dialogs
 * ignore dismiss requests.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import com.pelbevex.erp.feature.common.ErrorLine
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.ui.theme.toned

/** يعرض حالة إقفال المشترك وأزرار الإلغاء وجدولة الحذف والحذف الفوري. */
@Composable
fun SubscriberClosureSection(graph: AppGraph, s: PlatformSubscriber, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var, so the same instance can be
    // passed to submitClosure and the confirm buttons and they share one flag with this
    // composable.
    val busy = remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Empty string means no dialog. "cancel", "schedule" and "delete" pick a branch of the when
    // below, and any other value shows nothing.
    var dialog by remember { mutableStateOf("") }

    HorizontalDivider()
    Text("إنهاء الاشتراك والحساب", fontWeight = FontWeight.Bold)
    // The banner appears only when closureLine returns non-null. pendingDeletion switches between
    // two tones, used at 10% alpha for the background and at full alpha for the text.
    closureLine(s)?.let { line ->
        Surface(
            shape = RoundedCornerShape(12.dp),
            color = toned(if (s.pendingDeletion) 0xFFB91C1C else 0xFFB45309).copy(alpha = 0.10f),
        ) {
            Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(
                    line,
                    color = toned(if (s.pendingDeletion) 0xFFB91C1C else 0xFFB45309),
                    fontWeight = FontWeight.SemiBold,
                )
                // isNotBlank skips both an empty reason and one made only of whitespace.
                if (s.closureReason.isNotBlank()) Text("السبب: ${s.closureReason}", fontSize = 12.5.sp)
            }
        }
    }

    // For example, cancelled=true and pendingDeletion=false shows the main action, the
    // schedule-deletion button and immediate delete, but hides cancel subscription.
    val closed = s.cancelled || s.pendingDeletion
    // A subscriber with only cancelScheduled set still gets this button. Its label comes from
    // closureActionLabel, and its click calls submitClosure directly without opening a dialog.
    if (closed || s.cancelScheduled) {
        Button(
            onClick = { submitClosure(graph, s, scope, busy, onDone, onDialog = { dialog = it }, onError = { error = it }) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            Text(closureActionLabel(s))
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Same condition as !closed, written out.
        if (!s.cancelled && !s.pendingDeletion) {
            OutlinedButton(
                onClick = { dialog = "cancel" },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            ) {
                Text("إلغاء الاشتراك")
            }
        }
        // Scheduling deletion stays available after a plain cancel but disappears once deletion is
        // pending.
        if (!s.pendingDeletion) {
            OutlinedButton(
                onClick = { dialog = "schedule" },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                Text("جدولة الحذف")
            }
        }
    }
    // Immediate deletion is offered only for a subscriber that is already cancelled or pending
    // deletion.
    if (closed) {
        TextButton(
            onClick = { dialog = "delete" },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            Text("حذف الحساب فورًا")
        }
    }

    if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // error changes only through the onError callbacks handed out in this function.
    error?.let { ErrorLine(it) }

    // ifBlank falls back to the email when the company name is empty or whitespace.
    val who = s.companyName.ifBlank { s.email }
    when (dialog) {
        "cancel" -> {
            // This remember sits inside the when branch, so it leaves composition when the dialog
            // closes and reopening starts with an empty reason.
            var reason by remember { mutableStateOf("") }
            ErpSheetDialog(
                // لا يُغلق الحوار أثناء تنفيذ الطلب
                onDismissRequest = { if (!busy.value) dialog = "" },
                confirmButton = {
                    CancelConfirmButton(
                        scope, onDone, graph, s, busy, reason,
                        onDialog = { dialog = it }, onError = { error = it },
                    )
                },
                dismissButton = { DialogDismissButton(onDialog = { dialog = it }) },
                title = { CancelDialogTitle(who) },
                text = { ClosureReasonField(reason, onReason = { reason = it }) },
            )
        }
        "schedule" -> {
            var reason by remember { mutableStateOf("") }
            // The days value likewise resets to 30 each time the schedule dialog opens.
            var days by remember { mutableStateOf(30) }
            ErpSheetDialog(
                onDismissRequest = { if (!busy.value) dialog = "" },
                confirmButton = {
                    ScheduleConfirmButton(
                        scope, onDone, graph, s, busy, reason, days,
                        onDialog = { dialog = it }, onError = { error = it },
                    )
                },
                dismissButton = { DialogDismissButton(onDialog = { dialog = it }) },
                title = { ScheduleDialogTitle(who) },
                text = {
                    ScheduleDialogFields(
                        days, onDays = { days = it },
                        reason, onReason = { reason = it },
                    )
                },
            )
        }
        "delete" -> {
            // typed goes both to DeleteConfirmField for editing and to DeleteConfirmButton, so the
            // button recomposes with every keystroke.
            var typed by remember { mutableStateOf("") }
            ErpSheetDialog(
                onDismissRequest = { if (!busy.value) dialog = "" },
                confirmButton = {
                    DeleteConfirmButton(
                        s, scope, onDone, graph, busy, typed,
                        onDialog = { dialog = it }, onError = { error = it },
                    )
                },
                dismissButton = { DialogDismissButton(onDialog = { dialog = it }) },
                icon = { DeleteDialogIcon() },
                title = { DeleteDialogTitle(who) },
                text = { DeleteConfirmField(s, typed, onTyped = { typed = it }) },
            )
        }
    }
}
