/*
 * Lets a customer ask for their account to be closed and deleted, and turns a subscriber's closure
 * fields into a one-line status text. The card shows a destructive button that opens a
 * confirmation dialog listing the consequences. Confirming needs the typed email to match the
 * account email, and then calls the repository's requestClosure in a coroutine. On success a
 * second dialog appears, and dismissing it invokes onSignedOut. On failure the exception message
 * is shown in the error color and the dialog closes.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PlatformSubscriber
import kotlinx.coroutines.launch

@Composable
fun CustomerClosureCard(graph: AppGraph, email: String, onSignedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // While a request is running, busy disables both the open and confirm buttons and blocks
    // dismissing the dialog by tapping outside it.
    var busy by remember { mutableStateOf(false) }
    // An empty string means no dialog is open. Any other value shows the confirmation dialog,
    // since only emptiness is checked below.
    var dialog by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var typed by remember { mutableStateOf("") }
    var state by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    // Set only after a successful request, and drives the sign-out notice dialog.
    var signOutAfter by remember { mutableStateOf(false) }

    // Runs a closure request in the background and records its outcome.
    fun run(action: suspend () -> Unit) {
        // Raised before the launch so the buttons disable at once, and lowered after either
        // outcome.
        busy = true
        scope.launch {
            try {
                action()
                failed = false
                state = "closed"
                signOutAfter = true
            } catch (e: Exception) {
                // A failure leaves signOutAfter false, so the user stays signed in and can retry.
                // When the exception has no message, message becomes empty, which hides the text
                // row.
                failed = true
                message = e.message.orEmpty()
            }
            busy = false
            // The dialog closes here after both outcomes, because tapping outside is ignored while
            // busy.
            dialog = ""
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (message.isNotBlank()) {
            Text(message, color = if (failed) MaterialTheme.colorScheme.error else Color.Unspecified)
        }
        Button(
            onClick = { dialog = "delete" },
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text("إرسال طلب إغلاق الحساب وحذفه")
        }
    }

    if (dialog != "") {
        AlertDialog(
            onDismissRequest = { if (!busy) dialog = "" },
            title = { Text("إغلاق الحساب وحذفه نهائيًا") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Consequence(Icons.Default.Logout, "يتوقف الحساب الآن وتُسجّل كل الأجهزة خروجها.", Color(0xFFB91C1C))
                    Consequence(Icons.Default.DeleteForever, "بعد 30 يومًا يُحذف الحساب نهائيًا: المستخدمون والفواتير والمخزون والحسابات وكل البيانات وقاعدة بياناتها. لا يمكن استرجاعها بعد ذلك.", Color(0xFFB91C1C))
                    Consequence(Icons.Default.SupportAgent, "خلال الثلاثين يومًا يمكن التراجع بالتواصل مع PELBEVEX.")
                    Consequence(Icons.Default.Download, "صدّر ما تحتاجه من بياناتك (التقارير والجداول) قبل التأكيد.")
                    // Remembering these lambdas hands the child composables the same instance on
                    // every recomposition.
                    val onReason = remember { { s: String -> reason = s } }
                    ReasonPicker(onReason)
                    val onTyped = remember { { s: String -> typed = s } }
                    EmailConfirm(email, typed, onTyped)
                }
            },
            confirmButton = {
                val enabled = !busy && email.isNotBlank() && typed.equals(email, ignoreCase = true)
                val colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                val onClick = remember(scope, graph) { {
                    // The lambda reads the reason and typed state when clicked, not when
                    // remembered, so keying only on scope and graph still sends the latest input.
                    run { graph.platformRepository.requestClosure(reason, typed) }
                } }
                Button(onClick = onClick, enabled = enabled, colors = colors) { Text("تأكيد إغلاق الحساب وحذفه", maxLines = 1) }
            },
            dismissButton = {
                val onClick = remember { { dialog = "" } }
                TextButton(onClick = onClick) { Text("تراجع") }
            }
        )
    }

    // Both the OK button and dismissal clear the flag before calling onSignedOut, so the callback
    // runs once per successful request.
    if (signOutAfter) {
        val onDismissRequest = remember { { signOutAfter = false; onSignedOut() } }
        AlertDialog(
            onDismissRequest = onDismissRequest,
            title = { Text("تم إرسال طلبك") },
            text = { Text("جارٍ تسجيل خروجك من الحساب...") },
            confirmButton = { TextButton(onClick = onDismissRequest) { Text("حسنًا") } })
    }
}

/**
 * Returns null when no closure applies. The checks run in order: pending deletion or closureKind
 * "delete" comes before a scheduled cancel, which comes before a finished cancel.
 */
fun closureLine(s: PlatformSubscriber): String? {
    var by = ""
    return when {
        s.pendingDeletion || s.closureKind == "delete" ->
            "يُحذف نهائيًا في " + day(s.deleteAfter) + (if (s.closureBy == "customer") " (بطلب العميل)" else by)
        s.cancelScheduled -> "ألغى العميل التجديد؛ يتوقف في " + day(s.closureEffectiveAt)
        s.cancelled -> {
            // For example, closureBy "owner" gives the cancelled word followed by "من PELBEVEX". Any
            // other closureBy leaves the word on its own.
            if (s.closureBy == "customer") {
                by = " بطلب العميل"
            } else if (s.closureBy == "owner") {
                by = " من PELBEVEX"
            }
            "ملغى$by"
        }
        else -> null
    }
}
