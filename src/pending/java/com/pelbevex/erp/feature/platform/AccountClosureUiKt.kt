/*
 * Builds the parts of a subscriber account-closure dialog in Compose: its title, scrolling body,
 * reopen-button label and confirm button. The confirm button passes its suspend action to
 * subscriberClosureAct, which runs it in the caller's coroutine scope. The MutableState holders
 * busy, dialog and error are shared by the caller and these functions. busy disables the button
 * while the action runs. A success clears dialog and error before the action's result goes to
 * onDone.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.data.PlatformSubscriber
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Apply an account-closure action, then close the dialog and hand control back. Marks the
 * section busy while it runs, and shows the failure message (or a generic Arabic one) when
 * the action fails.
 */
private fun subscriberClosureAct(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    onDone: (String) -> Unit,
    dialog: MutableState<String>,
    error: MutableState<String?>,
    block: suspend () -> String,
) {
    // launch returns at once, so onClick does not block; the remaining steps run later inside the
    // caller's scope.
    scope.launch {
        // Set before the block runs, so the confirm button is disabled right away and a second tap
        // cannot start a duplicate action.
        busy.value = true
        // runCatching turns any Throwable from the block into a failure result, so control always
        // reaches the busy reset below.
        runCatching { block() }
            .onSuccess {
                // An empty string resets the dialog state. error is also cleared, so a message
                // left by an earlier failed attempt does not stay visible.
                dialog.value = ""
                error.value = null
                // onDone runs only after the state resets and receives the String the block
                // returned.
                onDone(it)
            }
            .onFailure { error.value = it.message ?: "تعذر إتمام العملية." }
        // Runs after success or failure alike, so busy never stays true once the block has ended.
        busy.value = false
    }
}

/** Label of the button that reopens the account or withdraws a scheduled cancellation. */
@Composable
private fun RowScope.ReopenButtonLabel(s: PlatformSubscriber) {
    Icon(Icons.Default.Restore, null)
    Spacer(Modifier.width(6.dp))
    // cancelScheduled picks the label: true gives the label for withdrawing the scheduled
    // cancellation, false the label for reopening.
    Text(
        if (s.cancelScheduled)
            "\u0625\u0644\u063a\u0627\u0621 \u0637\u0644\u0628 \u0627\u0644\u0639\u0645\u064a\u0644 \u0648\u0625\u0628\u0642\u0627\u0621 \u0627\u0644\u0627\u0634\u062a\u0631\u0627\u0643"
        else
            "\u0625\u0639\u0627\u062f\u0629 \u0641\u062a\u062d \u0627\u0644\u062d\u0633\u0627\u0628"
    )
}

/** Title of the closure dialog. */
@Composable
private fun ClosureDialogTitle(company: String) {
    // The company name is appended after the fixed prefix, so an empty name shows only the prefix.
    Text("\u0625\u0644\u063a\u0627\u0621 \u0627\u0634\u062a\u0631\u0627\u0643 " + company)
}

/** Body of the closure dialog: the consequences of closing, then the reason picker. */
@Composable
private fun ClosureDialogText(reason: MutableState<String>) {
    // verticalScroll keeps the whole body reachable when it is taller than the dialog.
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Consequence(
            Icons.Default.Logout,
            "\u064a\u062a\u0648\u0642\u0641 \u062f\u062e\u0648\u0644 \u0627\u0644\u062d\u0633\u0627\u0628 \u0627\u0644\u0622\u0646 \u0648\u062a\u064f\u0633\u062c\u0651\u0644 \u0623\u062c\u0647\u0632\u062a\u0647 \u062e\u0631\u0648\u062c\u0647\u0627.",
            0xFFB91C1C,
        )
        Consequence(
            Icons.Default.Shield,
            "\u0644\u0627 \u064a\u064f\u062d\u0630\u0641 \u0634\u064a\u0621 \u0645\u0646 \u0628\u064a\u0627\u0646\u0627\u062a\u0647\u0627\u060c \u0648\u064a\u0645\u0643\u0646 \u0625\u0639\u0627\u062f\u0629 \u0641\u062a\u062d\u0647\u0627 \u0641\u064a \u0623\u064a \u0648\u0642\u062a.",
            0xFF15803D,
        )
        // Each pick overwrites the caller's reason state; nothing here checks the picked value.
        ReasonPicker { reason.value = it }
    }
}

/** Confirm button of the closure dialog; disabled while an action is running. */
@Composable
private fun ClosureConfirmButton(
    scope: CoroutineScope,
    onDone: (String) -> Unit,
    busy: MutableState<Boolean>,
    dialog: MutableState<String>,
    error: MutableState<String?>,
    close: suspend () -> String,
    label: @Composable RowScope.() -> Unit,
) {
    // enabled reads busy.value, so the button re-enables on recomposition once the action resets
    // busy; label becomes the button's RowScope content.
    Button(
        onClick = { subscriberClosureAct(scope, busy, onDone, dialog, error, close) },
        enabled = !busy.value,
        content = label,
    )
}
