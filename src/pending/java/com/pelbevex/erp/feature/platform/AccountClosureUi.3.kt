/*
 * Renders a settings card that loads the account-closure state once and shows one of three
 * branches: not loaded or none, deleted, or scheduled. From these a permitted user can undo a
 * deletion, cancel the closure, or schedule deletion. All branches share remembered Compose state.
 * `state` holds the latest server answer, `busy` blocks overlapping requests, `message` and
 * `failed` drive the feedback line, and `dialog` picks which confirm sheet is open. Each
 * successful call replaces `state` with its response so the card redraws, and results that lead to
 * deletion set `signOutAfter`, which triggers `onSignOut` through an effect.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.pelbevex.erp.core.network.ApiException
import com.pelbevex.erp.data.AccountClosureApi
import com.pelbevex.erp.data.AccountClosureState
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.feature.common.ErpFormField
import com.pelbevex.erp.feature.common.ErpSheetDialog

import java.time.LocalDate

import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Request body carrying the optional reason, trimmed and capped at 500 characters; null when empty. */
private fun reasonBody(reason: String): JsonElement? {
    // Trimming happens before the cut, so "  late fees  " becomes "late fees", a blank reason
    // gives null, and a 600-character reason keeps its first 500 characters.
    val r = reason.trim().take(500).takeIf { it.isNotEmpty() } ?: return null
    return JsonObject(mapOf("reason" to JsonPrimitive(r)))
}

/**
 * Settings card showing the account-closure state (none / scheduled / deleted) with
 * cancel and delete actions. `canManage` (or, before the state loads, tenant
 * ownership) decides whether the action buttons are shown.
 */
@Composable
fun CustomerClosureCard(graph: AppGraph, user: AuthUser?, onSignOut: () -> Unit) {
    // Coroutines launched from button clicks run in this scope, which is tied to the card's place
    // in the composition.
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<AccountClosureState?>(null) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Holds "", "cancel" or "delete"; each non-empty value opens the matching sheet below.
    var dialog by remember { mutableStateOf("") } // "" | "cancel" | "delete"
    // This code only ever moves it from false to true, so the sign-out effect fires at most once
    // per card instance.
    var signOutAfter by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the card enters composition; a failed load is swallowed
    // and `state` stays null.
    LaunchedEffect(Unit) {
        runCatching { AccountClosureApi.state(graph.apiClient) }.onSuccess { state = it }
    }

    val st = state
    // Once loaded, the server's flag decides; the user's tenant ownership is used only while `st`
    // is null.
    val canManage = st?.canManage ?: (user?.isTenantOwner() == true)
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
        Column(Modifier.padding(16.dp)) {
            val accent = MaterialTheme.colorScheme
            Text(S.closureTitle, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))

            // `isDeleted` is tested before `isScheduled`, so a state with both flags shows the
            // deleted branch.
            when {
                // Shown both while loading and after a failed load, with no actions offered.
                st == null ->
                    Text(S.closureNone, fontSize = 13.sp, color = accent.onSurfaceVariant)

                st.isDeleted -> {
                    Text(S.closureDeleted, fontWeight = FontWeight.Medium, color = accent.error)
                    if (!st.deletedAt.isNullOrBlank()) {
                        Text(S.closureDeletedAt(st.deletedAt), fontSize = 13.sp, color = accent.onSurfaceVariant)
                    }
                    if (canManage) {
                        Spacer(Modifier.height(10.dp))
                        TextButton(
                            onClick = {
                                if (!busy) {
                                    // `busy` is set before launching, and the old message is
                                    // cleared, so a second tap cannot start a duplicate request
                                    // and stale feedback is not shown.
                                    busy = true
                                    message = null
                                    scope.launch {
                                        runCatching { AccountClosureApi.cancelDeletion(graph.apiClient) }
                                            .onSuccess {
                                                state = it
                                                message = S.closureDeleteCancelled
                                                failed = false
                                            }
                                            .onFailure {
                                                // Only an ApiException's own message reaches the
                                                // user; any other failure, or an ApiException with a
                                                // null message, shows the generic failure text.
                                                message = (it as? ApiException)?.message ?: S.closureFailed
                                                failed = true
                                            }
                                        // Reached after either outcome because runCatching absorbs
                                        // the exception, so the button becomes usable again.
                                        busy = false
                                    }
                                }
                            },
                            enabled = !busy,
                        ) { Text(if (busy) S.closureWorking else S.closureDeleteCancel) }
                    }
                }

                st.isScheduled -> {
                    Text(S.closureScheduled, fontWeight = FontWeight.Medium, color = accent.tertiary)
                    if (!st.endDate.isNullOrBlank()) {
                        Text(S.closureEndsOn(st.endDate), fontSize = 13.sp, color = accent.onSurfaceVariant)
                    }
                    Text(S.closureBlockedNote, fontSize = 12.sp, color = accent.onSurfaceVariant)
                    if (canManage) {
                        Spacer(Modifier.height(10.dp))
                        Row(Modifier.fillMaxWidth()) {
                            // These buttons only open a sheet; the request is sent from that
                            // sheet's confirm button.
                            TextButton(onClick = { dialog = "cancel" }, modifier = Modifier.weight(1f)) {
                                Text(S.closureCancel)
                            }
                            TextButton(onClick = { dialog = "delete" }, modifier = Modifier.weight(1f)) {
                                Text(S.closureDelete, color = accent.error)
                            }
                        }
                    }
                }

                else -> {
                    Text(S.closureNone, fontWeight = FontWeight.Medium)
                    Text(S.closureNoneDesc, fontSize = 13.sp, color = accent.onSurfaceVariant)
                }
            }

            // The message outlives branch changes, so feedback from an action stays visible after
            // `state` moves the card to another branch.
            message?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, fontSize = 12.sp, color = if (failed) accent.error else accent.primary)
            }

            // Once the account is headed for deletion the session ends.
            LaunchedEffect(signOutAfter) {
                // Keyed on `signOutAfter`, so the effect re-runs when the flag flips to true and
                // then calls `onSignOut`.
                if (signOutAfter) onSignOut()
            }
        }
    }

    if (dialog == "cancel") {
        // Remembered inside the `if`, so the reason is forgotten when the sheet closes and starts
        // empty the next time it opens.
        var reason by remember { mutableStateOf("") }
        // Reads the first ten characters of `endDate` as an ISO yyyy-MM-dd date, so a full
        // timestamp still parses; a shorter or unparseable value gives null.
        val end = st?.endDate?.takeIf { it.length >= 10 }?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
        // False when the end date is today or earlier, which selects the "ended" wording.
        val later = end != null && end.isAfter(LocalDate.now())
        ErpSheetDialog(
            onDismissRequest = { if (!busy) dialog = "" },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (!busy) {
                            // The button label switches to the working text while `busy` is true,
                            // and dismissing the sheet is ignored until the request finishes.
                            busy = true
                            scope.launch {
                                runCatching { AccountClosureApi.cancel(graph.apiClient, reasonBody(reason)) }
                                    .onSuccess {
                                        state = it
                                        failed = false
                                        // The server may answer a cancel with an already-deleted
                                        // state; in that case the pending-deletion message is
                                        // shown and sign-out is scheduled.
                                        message = if (it.isDeleted) S.closureDeletePending else S.closureCancelled
                                        if (it.isDeleted) signOutAfter = true
                                        // The sheet closes only on success; on failure it stays
                                        // open and the error appears on the card behind it.
                                        dialog = ""
                                    }
                                    .onFailure {
                                        failed = true
                                        message = (it as? ApiException)?.message ?: S.closureFailed
                                    }
                                busy = false
                            }
                        }
                    },
                    enabled = !busy,
                ) { Text(if (busy) S.closureWorking else S.closureCancel, color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }) { Text(S.cancel) } },
            icon = { Icon(Icons.Outlined.Info, contentDescription = null) },
            title = { Text(S.closureCancel) },
        ) {
            Text(
                text = when {
                    // With no usable end date, generic wording is shown instead of a date.
                    end == null -> S.closureCancelNone
                    later -> S.closureCancelScheduled(end.toString())
                    else -> S.closureCancelEnded(end.toString())
                },
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(8.dp))
            ErpFormField(S.closureReason, reason, { reason = it })
        }
    }

    if (dialog == "delete") {
        var reason by remember { mutableStateOf("") }
        var typed by remember { mutableStateOf("") }
        // Empty when there is no user or no email, which keeps the confirm button disabled for
        // good.
        val email = user?.email.orEmpty()
        ErpSheetDialog(
            onDismissRequest = { if (!busy) dialog = "" },
            confirmButton = {
                val match = email.isNotEmpty() && typed.trim().equals(email, ignoreCase = true)
                TextButton(
                    onClick = {
                        if (!busy) {
                            busy = true
                            scope.launch {
                                // The reason is optional; `reasonBody` passes null when it is
                                // blank.
                                runCatching { AccountClosureApi.scheduleDeletion(graph.apiClient, reasonBody(reason)) }
                                    .onSuccess {
                                        state = it
                                        failed = false
                                        dialog = ""
                                        message = S.closureDeleteScheduled
                                        // Sign-out is requested after any successful scheduling,
                                        // whatever the returned state says.
                                        signOutAfter = true
                                    }
                                    .onFailure {
                                        failed = true
                                        message = (it as? ApiException)?.message ?: S.closureFailed
                                    }
                                // Runs after both outcomes, so a failed attempt leaves the sheet
                                // open with confirm usable again.
                                busy = false
                            }
                        }
                    },
                    enabled = match && !busy,
                ) { Text(if (busy) S.closureWorking else S.closureDeleteConfirm, color = MaterialTheme.colorScheme.error) }
            },
            dismissButton = { TextButton(onClick = { dialog = "" }) { Text(S.cancel) } },
            icon = { Icon(Icons.Outlined.Warning, contentDescription = null) },
            title = { Text(S.closureDelete) },
        ) {
            val accent = MaterialTheme.colorScheme
            Text(S.closureDeleteWarn, fontSize = 13.sp, color = accent.error)
            Spacer(Modifier.height(6.dp))
            // The hint shows the exact email the user must type; it is an empty string when no
            // email is known.
            Text(S.closureDeleteHint(email), fontSize = 13.sp, color = accent.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            // Each keystroke updates `typed`, which recomputes `match` in the confirm button.
            ErpFormField(S.closureConfirmEmail, typed, { typed = it })
            Spacer(Modifier.height(8.dp))
            // The same optional reason field as in the cancel sheet, with its own state that is
            // forgotten when this sheet closes.
            ErpFormField(S.closureReason, reason, { reason = it })
        }
    }
}
