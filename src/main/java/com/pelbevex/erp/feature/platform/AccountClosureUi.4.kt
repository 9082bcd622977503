/*
 * Runs a suspending account-closure operation on a coroutine scope and mirrors its outcome into
 * Compose mutable state holders. Small private accessors read or write each holder. The runner
 * marks busy, awaits the block, then on success stores the returned state and its message, clears
 * failure and dialog and decides sign-out. On failure it stores the error text and marks failure.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.AccountClosureState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readState(state: MutableState<AccountClosureState>) = state.value
private fun writeState(state: MutableState<AccountClosureState>, value: AccountClosureState) { state.value = value }
private fun readBusy(busy: MutableState<Boolean>) = busy.value
private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }
private fun readMessage(message: MutableState<String>) = message.value
private fun writeMessage(message: MutableState<String>, value: String) { message.value = value }
private fun readFailed(failed: MutableState<Boolean>) = failed.value
private fun writeFailed(failed: MutableState<Boolean>, value: Boolean) { failed.value = value }
private fun readDialog(dialog: MutableState<String>) = dialog.value
private fun writeDialog(dialog: MutableState<String>, value: String) { dialog.value = value }
private fun readSignOutAfter(signOutAfter: MutableState<Boolean>) = signOutAfter.value
private fun writeSignOutAfter(signOutAfter: MutableState<Boolean>, value: Boolean) { signOutAfter.value = value }

/**
 * All holders are shared with the caller, which observes them. The block supplies the new closure
 * state.
 */
private fun customerClosureCardRun(scope: CoroutineScope, busy: MutableState<Boolean>, state: MutableState<AccountClosureState>, message: MutableState<String>, failed: MutableState<Boolean>, dialog: MutableState<String>, signOutAfter: MutableState<Boolean>, block: suspend () -> AccountClosureState) {
    scope.launch { writeBusy(busy, true)
        // runCatching routes any exception from block to onFailure. Status matching ignores case,
        // so "cancelled" sets sign-out true while "Active" sets it false.
        runCatching { block() }.onSuccess { s ->
            writeState(state, s); writeMessage(message, s.message); writeFailed(failed, false); writeDialog(dialog, "")
            // A cancelled account or one awaiting deletion signs the user out afterwards
            writeSignOutAfter(signOutAfter, s.status.equals("Cancelled", true) || s.status.equals("PendingDeletion", true))
        }.onFailure { throwable -> writeMessage(message, throwable.message ?: "تعذر إتمام العملية."); writeFailed(failed, true) }
        // Busy is cleared after either branch, because runCatching does not rethrow.
        writeBusy(busy, false) }
}
