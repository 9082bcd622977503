/*
 * Thin helpers read and write Compose state holders owned by the caller, so every write recomposes
 * whatever reads that state. Two composables give an OK button that hides a notice by setting its
 * flag to false. onAccountSaved applies a saved profile by storing it, closing the completion flag
 * and clearing the API client's lock flag.
 */
package com.pelbevex.erp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AccountProfile

private fun readAccountProfile(accountProfile: MutableState<AccountProfile?>): AccountProfile? = accountProfile.value

private fun writeAccountProfile(accountProfile: MutableState<AccountProfile?>, profile: AccountProfile?) {
    accountProfile.value = profile
}

private fun readCompletionOpen(completionOpen: MutableState<Boolean>): Boolean = completionOpen.value

private fun writeCompletionOpen(completionOpen: MutableState<Boolean>, value: Boolean) {
    completionOpen.value = value
}

private fun readCompletionReminderShown(completionReminderShown: MutableState<Boolean>): Boolean = completionReminderShown.value

private fun writeCompletionReminderShown(completionReminderShown: MutableState<Boolean>, value: Boolean) {
    completionReminderShown.value = value
}

/**
 * Takes read-only State, so this helper can observe the server lock flag but never change it.
 */
private fun readServerLockedAccount(serverLockedAccount: State<Boolean>): Boolean = serverLockedAccount.value

@Composable
private fun WorkBlockedNoticeButton(workBlockedNotice: MutableState<Boolean>) {
    // The click writes false to the caller's flag, so the notice hides on the next recomposition.
    TextButton(onClick = { workBlockedNotice.value = false }) {
        Text("OK")
    }
}

@Composable
private fun SubscriptionBlockedNoticeButton(subscriptionBlockedNotice: MutableState<Boolean>) {
    TextButton(onClick = { subscriptionBlockedNotice.value = false }) {
        Text("OK")
    }
}

private fun onAccountSaved(
    graph: AppGraph,
    accountProfile: MutableState<AccountProfile?>,
    completionOpen: MutableState<Boolean>,
    saved: AccountProfile
) {
    accountProfile.value = saved
    completionOpen.value = false
    // Written last, after the profile and completion flag are updated, so anything observing the
    // lock sees the account unlocked with the new profile already in place.
    graph.apiClient.accountLocked.value = false
}
