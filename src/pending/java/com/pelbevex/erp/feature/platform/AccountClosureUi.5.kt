/*
 * Builds a Compose card that lets an owner or admin cancel, renew or delete their subscription
 * through graph.account, and keeps progress and outcome in remembered state. The cancel and delete
 * buttons only set dialog, and the matching AlertDialog's confirm button passes a suspend call to
 * run. run sets busy, launches the call in the composition's coroutine scope, then turns the
 * Result into a message, a new closure state or the sign-out flag. Other roles see only a notice,
 * and the sign-out button appears only after a Deleted result.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AccountClosureState
import com.pelbevex.erp.ui.theme.toned
import kotlinx.coroutines.launch

/*
 * Customer closure card: shows the title, the closure notice or the
 * cancel/delete actions, the busy indicator, the status message and the
 * sign-out button.
 */
@Composable
fun CustomerClosureCard(session: TenantSession, graph: AppGraph, onSignOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Roles are compared as exact strings, so any other value or different casing hides every
    // action and shows only the notice.
    val owner = session.role == "Owner" || session.role == "Admin"
    // It stays null until a Cancelled result supplies a state, so the card starts on the cancel
    // branch and only run writes it.
    var state by remember { mutableStateOf<AccountClosureState?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // It is set only when the Result fails, and it picks the error color over the primary color
    // for the message text.
    var failed by remember { mutableStateOf(false) }
    // An empty string means no dialog, while "cancel" or "delete" selects which AlertDialog is
    // composed below.
    var dialog by remember { mutableStateOf("") }        // "", "cancel", "delete"
    // It becomes true only after a Deleted result, and it adds the sign-out button at the end of
    // the card.
    var signOutAfter by remember { mutableStateOf(false) }

    // It accepts any Result, so each account call can return its own payload. Clearing message
    // first keeps an earlier outcome from showing while the new call runs.
    fun run(action: suspend () -> Result<out Any?>) {
        busy = true
        message = null
        // The coroutine belongs to rememberCoroutineScope, so it is cancelled if this card leaves
        // the composition before the call finishes.
        scope.launch {
            val r = action()
            busy = false
            if (r.isSuccess) {
                // Only DeleteResult subtypes are matched here. Any other success value, such as
                // the one renew returns, leaves message and state unchanged.
                when (val d = r.getOrNull()) {
                    is DeleteResult.Deleted -> {
                        message = delMsg
                        signOutAfter = true
                    }
                    is DeleteResult.Cancelled -> {
                        // The date comes from the returned state rather than the old one, so the
                        // message shows the effective time the call just reported.
                        val effectiveAt = day((d.state.effectiveAt))
                        message = if (d.state.cancelScheduled)
                            "أُلغي الإلغاء المجدول — سيبقى الاشتراك مُفعّلاً حتى $effectiveAt" else cancelMsg
                        // Storing a state with cancelScheduled true moves the card to the renew
                        // branch on the next recomposition.
                        state = (d.state)
                    }
                }
                // A Deleted result leaves the delete dialog open, while every other success closes
                // whichever dialog was showing.
                if (r.getOrNull() !is DeleteResult.Deleted) dialog = ""
            } else {
                failed = true
                // This fallback text is used when the exception is null or has no message.
                message = (r.exceptionOrNull()?.message ?: "حدث خطأ غير متوقع.")
                dialog = ""
            }
        }
    }

    if (dialog == "cancel") {
        AlertDialog(
            onDismissRequest = { dialog = "" },
            title = { dlgTitle() },
            text = {
                cancelDialogText()
            },
            confirmButton = {
                TextButton(onClick = { run { graph.account.cancelSubscription(session) } }) { dlgConfirm() }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }) { dlgDismiss() } },
        )
    }

    if (dialog == "delete") {
        AlertDialog(
            onDismissRequest = { dialog = "" },
            title = { dlgTitle() },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    deleteDialogIntro()
                }
            },
            confirmButton = {
                Button(
                    onClick = { run { graph.account.deleteAccount(session) } },
                    enabled = true,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) { dlgConfirm() }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }) { dlgDismiss() } },
        )
    }

    // The delegated state property cannot be smart-cast, so this local copy lets the null check
    // below narrow its type.
    val st = state
    Card {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("إدارة الاشتراك والحساب", style = MaterialTheme.typography.titleMedium)

            if (!owner) {
                Text(
                    "إلغاء الاشتراك أو حذف الحساب يتم من حساب المالك.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                )
            } else {
                // For example, a Cancelled result with cancelScheduled true shows the notice and
                // the renew button, while a null state or a false flag shows the cancel button
                // instead.
                if (st != null && st.cancelScheduled) {
                    // State 2: cancellation scheduled — customer can renew.
                    Surface(shape = RoundedCornerShape(12.dp), color = toned(0xFFB45309).copy(alpha = 0.1f)) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                "ألغيت التجديد",
                                color = toned(0xFFB45309),
                                fontWeight = FontWeight.Bold,
                            )
                            Text(
                                "يبقى اشتراكك يعمل حتى " + day(st.effectiveAt) + " ثم يتوقف. بياناتك لا تُحذف.",
                                fontSize = 13.sp,
                            )
                        }
                    }
                    // Renew goes straight to run without a confirmation dialog, and it is the only
                    // account call made without the session.
                    Button(
                        onClick = { run { graph.account.renewSubscription() } },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) { renewLabel() }
                } else {
                    // State 1: active and not scheduled — customer can cancel.
                    OutlinedButton(
                        onClick = { dialog = "cancel" },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) { cancelLabel() }
                }

                // Delete available in all active states.
                TextButton(
                    onClick = { dialog = "delete" },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { deleteLabel() }

                // The bar shows for the whole call, and the same busy flag disables the cancel,
                // renew and delete buttons so no second action starts from the card.
                if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                message?.let {
                    Text(
                        it,
                        color = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                    )
                }

                // This button is enabled no matter what busy holds, and it only hands control to
                // onSignOut.
                if (signOutAfter) {
                    Button(
                        onClick = onSignOut,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = true,
                    ) { signOutLabel() }
                }
            }
        }
    }
}
