/*
 * Repeated copies of the account-closure card (and a retention-offer card) from other builds,
 * kept apart: they call types that stand nowhere in this program (TenantSession, core.api.Issue,
 * VdRetention, a closure state with isDeleted/scheduleDeletion). AccountClosureUi.kt holds the copy the app uses,
 * with the subscription cancel/renew of the CustomerClosureCard(session, graph, onSignOut) copy built into it.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ui.theme.toned
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Undo
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import com.pelbevex.erp.data.PlatformSubscriber
import androidx.compose.material3.HorizontalDivider
import com.pelbevex.erp.feature.common.ErrorLine
import androidx.compose.material.icons.filled.Restore
import androidx.compose.foundation.layout.RowScope

/**
 * إغلاق الحساب — نية الإلغاء. عربي RTL.
 * منع التكرار: لا يَبدأ إذا كان هناك طلب معلق ([hasPending]).
 */

@Composable
fun AccountClosureCard(
    tenantName: String,
    periodEnd: String,
    hasPending: Boolean,
    confirming: Boolean,
    error: String?,
    onStartClosure: () -> Unit,
    onConfirm: (offerId: Long?, reason: String?) -> Unit
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("إلغاء الاشتراك", fontWeight = FontWeight.Black, fontSize = 15.sp)
        // day keeps only the first ten characters of periodEnd, so a longer ISO timestamp shows
        // just its date part; a shorter string is shown unchanged.
        Text("${day(periodEnd)} على ${tenantName}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // While a request is pending, the warning is shown and the start button below is disabled,
        // so a second closure cannot begin from this card.
        if (hasPending) {
            Text("⚠ يوجد طلب إلغاء معلَّق بالفعل — أنهه أولاً.", color = toned(0xFFB45309L), fontSize = 12.sp)
        }
        // A non-null error is shown as given, above the button, and stays until the caller clears
        // it.
        if (error != null) {
            Text(error, color = toned(0xFFB42318L), fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
        // The click only calls onStartClosure; opening the modal or sending anything is left to
        // the caller.
        Button(onClick = onStartClosure, enabled = !hasPending,
            modifier = Modifier.fillMaxWidth()) { Text("طلب إلغاء الاشتراك") }
    }
}

@Composable
fun ClosureModal(
    close: Boolean,
    confirming: Boolean,
    error: String?,
    onClose: () -> Unit,
    onConfirm: (offerId: Long?, reason: String?) -> Unit
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("إغلاق الحساب", fontWeight = FontWeight.Black, fontSize = 15.sp)

        // محكّ الاحتفاظ: عرض مخفّض.
        var offerId by remember { mutableStateOf<Long?>(null) }
        // offerId survives recomposition through remember and starts as null; dismissing the
        // retention offer stores a fixed id in it, and confirm passes whatever it holds at that
        // moment.
        VdRetention(discount = issue(1200.0), onDismiss = { offerId = 9 })

        // العواقب: فقدان الوصول + المدة المحفوظة.
        Consequence(Icons.Filled.Lock, "سيُعطَّل وصولك إلى لوحة التحكم بعد الإغلاق، وتبقى بياناتك محفوظة حتى ${day("")}.")
        Consequence(Icons.Filled.Shield, "يمكنك إعادة تفعيل الحساب خلال فترة الإعفاء (90 يوماً).")

        // سبب الإغلاق.
        ReasonPicker { }

        // التأكيد بالمقترح المربوط.
        Text("تأكيد الإغلاق يتطلب مقترحاً واحداً غير مستهلك (Proposal).", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Both buttons take weight 1f, so they split the row width equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onClose, modifier = Modifier.weight(1f)) { Text("تراجع") }
            // Confirm sends the current offerId with a null reason, and it is disabled while
            // confirming so repeated taps do nothing until the caller resets the flag.
            Button(onClick = { onConfirm(offerId, null) }, enabled = !confirming,
                modifier = Modifier.weight(1f)) { Text(if (confirming) "جارٍ التأكيد…" else "تأكيد إغلاق الحساب") }
        }
    }
}


/**
 * Builds a fixed Issue. discountPct and tier reach only computedRetentionOffer and bestValue,
 * while the normal plan and the counts stay constant.
 */
private fun issue(discountPct: Double = 0.0, tier: String? = null) = com.pelbevex.erp.core.api.Issue(
    cases = 1, tickets = 2, payments = 42, invoices = 3, contracts = 0, kind = null,
    healthScore = 71, openFollowUps = 0,
    drivers = listOf("إصدار ملحوظ: 1 تنبيه البقاء تحت الحد خلال آخر 90 يوماً (شدة عالية)"),
    pricePoints = emptyList(),
    normal = com.pelbevex.erp.core.api.VdOption("فضي", 6.0, "/شهر", null, "pro", name = "فضي", monthlyPrice = 6.0),
    computedRetentionOffer = com.pelbevex.erp.core.api.VdOption("ذهبي", 12.0, "/شهر", "الخطة التالية لإصدارك الحالي (الفضي)", "premium", name = "ذهبي", monthlyPrice = 12.0, discountPct = discountPct, offerTier = tier),
    bestValue = com.pelbevex.erp.core.api.VdOption("ذهبي", 12.0, "/شهر", "الخطة التالية لإصدارك الحالي (الفضي)", "premium", name = "ذهبي", monthlyPrice = 12.0, discountPct = discountPct, offerTier = tier),
    asOf = "", suggested = "retain", suggestedUnavailable = false)


/*
 * Renders a settings card that loads the account-closure state once and shows one of three
 * branches: not loaded or none, deleted, or scheduled. From these a permitted user can undo a
 * deletion, cancel the closure, or schedule deletion. All branches share remembered Compose state.
 * `state` holds the latest server answer, `busy` blocks overlapping requests, `message` and
 * `failed` drive the feedback line, and `dialog` picks which confirm sheet is open. Each
 * successful call replaces `state` with its response so the card redraws, and results that lead to
 * deletion set `signOutAfter`, which triggers `onSignOut` through an effect.
 */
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

    // Keyed on Unit, so it runs once when the card enters composition; a failed load leaves
    // `state` null and shows the error message.
    LaunchedEffect(Unit) {
        runCatching { AccountClosureApi.state(graph.apiClient) }.onSuccess { state = it }
            .onFailure {
                message = (it as? ApiException)?.message ?: S.closureFailed
                failed = true
            }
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

/*
 * Runs a suspending account-closure operation on a coroutine scope and mirrors its outcome into
 * Compose mutable state holders. Small private accessors read or write each holder. The runner
 * marks busy, awaits the block, then on success stores the returned state and its message, clears
 * failure and dialog and decides sign-out. On failure it stores the error text and marks failure.
 */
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

/*
 * Builds a Compose card that lets an owner or admin cancel, renew or delete their subscription
 * through graph.account, and keeps progress and outcome in remembered state. The cancel and delete
 * buttons only set dialog, and the matching AlertDialog's confirm button passes a suspend call to
 * run. run sets busy, launches the call in the composition's coroutine scope, then turns the
 * Result into a message, a new closure state or the sign-out flag. Other roles see only a notice,
 * and the sign-out button appears only after a Deleted result.
 */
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
                    enabled = !busy && !signOutAfter,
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

/*
 * Compose UI for closing an account, with two entry points. The signed-in card loads the current
 * closure record once and shows one panel for each AccountClosureState. Every server call from the
 * card goes through a local run helper, which sets a shared busy flag and then stores either the
 * returned state or an error message. A string key decides which confirmation dialog is drawn
 * below the card. The reopen and cancel dialogs branch on an otpSent flag that the card owns, so
 * its value outlives any single dialog. The public screen collects credentials and a reason,
 * submits one request, and swaps the form for a completion panel when the request succeeds.
 */
/** Customer account-closure card with its confirmation dialogs. */
@Composable
fun CustomerClosureCard(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    // Shared by every action launched through run; while true it disables the buttons and blocks
    // outside-tap dismissal of the close dialog.
    val busy = remember { mutableStateOf(false) }
    // Starts at NONE, so the action buttons show until the initial load replaces the state.
    val state = remember { mutableStateOf(AccountClosureState.NONE) }
    // Only the initial load writes this, so the dates shown in the panels and the close dialog
    // always come from that first fetch, even after later state changes.
    val latest = remember { mutableStateOf<CustomerClosureView?>(null) }
    // Set by run on failure, cleared by run on success, and set by the action dialogs' onDone;
    // failed chooses red or green when it is shown.
    val message = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf(false) }
    // Any successful run resets this to empty, which closes the dialog; a failure leaves it
    // unchanged, so the dialog stays open for another try.
    val dialog = remember { mutableStateOf("") }   // "" | "close" | "reopen" | "cancel"
    // Each NONE button overwrites this before opening the dialog, so a choice from an earlier
    // dialog does not carry over.
    val reason = remember { mutableStateOf("user_data_deletion") }
    // Kept here rather than inside the action dialog, so its value survives the dialog leaving
    // composition and is shared by both the reopen and cancel dialogs.
    val otpSent = remember { mutableStateOf(false) }
    val signOutAfter = remember { mutableStateOf(false) }

    // Runs a closure action in the background and applies the resulting state.
    fun run(block: suspend () -> AccountClosureState) {
        scope.launch {
            busy.value = true
            runCatching { block() }
                .onSuccess {
                    state.value = it
                    message.value = null
                    failed.value = false
                    dialog.value = ""
                    if (it == AccountClosureState.CLOSED) signOutAfter.value = true
                }
                .onFailure {
                    // Fallback text for exceptions whose message is null.
                    message.value = it.message ?: "تعذر تنفيذ العملية"
                    failed.value = true
                }
            busy.value = false
        }
    }

    // Keyed on Unit, so this runs once when the card enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        run {
            val view = ClosureApi.myClosure(graph.token())
            latest.value = view
            // A null view, meaning no closure record, maps to NONE, which shows the action
            // buttons.
            view?.state ?: AccountClosureState.NONE
        }
    }

    SurfaceCard {
        SectionTitle("إغلاق الحساب")
        Text(
            "احذف حسابك نهائيًا، أو أوقف اشتراكك حتى نهاية الفترة المدفوعة ثم يتوقف الدخول. لا تُحذف بياناتك التشغيلية مباشرة لأسباب تنظيمية وعمل وفوترة.",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF5B6470)
        )

        // Only the NONE branch offers actions; the pending and closed states show text alone.
        when (state.value) {
            AccountClosureState.PENDING_DELETION -> StateMessage(
                "⚠️", "طلب إغلاق نهائي قيد المعالجة",
                "أُبلغ PELBEVEX بالطلب. يمكنك طلب استرجاع خلال مهلة محدودة، وعندئذ يتوقف أي مسار حذف مستقبلي تلقائيًا."
            )
            AccountClosureState.PENDING_EXPIRY -> StateMessage(
                "🕒", "إلغاء في انتظار نهاية الفترة",
                "الحساب يعمل حتى ${latest.value?.accessUntil ?: "نهاية الفترة المدفوعة"} ولن يُحذف. سيُعطَّل الدخول بعدئذ ويمكن تجديد الاشتراك خلال 24 شهرًا."
            )
            AccountClosureState.CLOSED -> StateMessage(
                "⛔", "الحساب غير نشط",
                "تم إغلاق الحساب منذ ${latest.value?.closedAt ?: "-"}. تواصل مع PELBEVEX إذا رغبت في متابعة التجديد أو تقديم اعتراض.",
                danger = true
            )
            AccountClosureState.NONE -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons open the same "close" dialog and differ only in the reason they
                // set, which the dialog reads to choose its title and consequence lines.
                Button(
                    onClick = { reason.value = "user_data_deletion"; dialog.value = "close" },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("إغلاق نهائي وحذف البيانات") }
                OutlinedButton(
                    onClick = { reason.value = "subscription_cancellation"; dialog.value = "close" },
                    enabled = !busy.value,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp)
                ) { Text("إلغاء الاشتراك لنهاية الفترة") }
            }
        }

        // Drawn under every state panel, so an error from any action stays visible after its
        // dialog closes.
        message.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall,
                color = if (failed.value) Color(0xFFB91C1C) else Color(0xFF047857))
        }
    }

    when (dialog.value) {
        "close" -> {
            // Example: the reason "subscription_cancellation" gives later = true, which shows the
            // schedule and undo lines; any other reason shows the logout and support lines.
            val later = reason.value == "subscription_cancellation"
            // Taken from the initial load and interpolated into the schedule line as it is.
            val end: LocalDate? = latest.value?.accessUntil
            // The outside-tap dismissal is ignored while busy, so the dialog stays up until run
            // either closes it or reports an error.
            AlertDialog(
                onDismissRequest = { if (!busy.value) dialog.value = "" },
                confirmButton = {
                    Button(
                        onClick = { run { ClosureApi.closeMyAccount(graph.token(), reason.value) } },
                        enabled = !busy.value
                    ) { Text("الحذف النهائي") }
                },
                dismissButton = { TextButton(onClick = { dialog.value = "" }) { Text("إلغاء") } },
                title = { Text(if (later) "إلغاء الاشتراك" else "إغلاق الحساب نهائيًا") },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        if (later) {
                            Consequence(Icons.Default.Schedule,
                                "يبقى اشتراكك يعمل حتى $end، ثم يتوقف الدخول.")
                            Consequence(Icons.Default.Undo,
                                "يمكنك التراجع من هنا قبل ذلك التاريخ.")
                        } else {
                            Consequence(Icons.Default.Logout,
                                "يتوقف الدخول إلى الحساب الآن وتُسجَّل كل الأجهزة خروجها.", 0xFFB91C1C)
                            Consequence(Icons.Default.SupportAgent,
                                "لإعادة التفعيل لاحقًا تواصل مع PELBEVEX.")
                        }
                        Consequence(Icons.Default.Shield,
                            "لا تُحذف بياناتك؛ تبقى محفوظة. لحذفها استخدم «حذف الحساب».", 0xFF15803D)
                        // Writing back to reason also recomputes later on the next recomposition,
                        // so the title and consequence lines follow the picker.
                        ReasonPicker { reason.value = it }
                    }
                }
            )
        }
        "reopen" -> CustomerClosureActionDialog(
            title = "التراجع عن إلغاء الاشتراك",
            action = "reopen",
            otpSent = otpSent,
            confirmText = "تأكيد التراجع",
            onDismiss = { dialog.value = "" },
            onDone = { msg, fail -> message.value = msg; failed.value = fail; dialog.value = "" }
        ) {
            Text("سيبقى الحساب نشطًا ولن يُعطَّل الدخول عند نهاية الفترة.",
                style = MaterialTheme.typography.bodySmall, color = Color(0xFF047857))
        }
        "cancel" -> CustomerClosureActionDialog(
            title = "استرجاع الحساب قبل الحذف",
            action = "cancel",
            otpSent = otpSent,
            confirmText = "تأكيد الاسترجاع",
            onDismiss = { dialog.value = "" },
            onDone = { msg, fail -> message.value = msg; failed.value = fail; dialog.value = "" }
        ) {
            Text("سيُلغى طلب الحذف وتعود حالة الحساب إلى نشط. يجب الطلب خلال المهلة المحددة.",
                style = MaterialTheme.typography.bodySmall, color = Color(0xFF047857))
        }
    }
}


/**
 * The clip comes before the background so the fill follows the rounded corners. then(Modifier)
 * adds nothing in the non-danger case, so only danger panels get the red fill and border.
 */
@Composable
private fun StateMessage(icon: String, title: String, body: String, danger: Boolean = false) {
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (danger) Color(0xFFFEF2F2) else Color(0xFFF8FAFC))
            .then(if (danger) Modifier.border(1.dp, Color(0xFFFECACA), RoundedCornerShape(12.dp)) else Modifier)
            .padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(icon, style = MaterialTheme.typography.titleMedium)
        Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        Text(body, style = MaterialTheme.typography.bodySmall, color = Color(0xFF5B6470))
    }
}

/**
 * A two-step dialog: while otpSent is false the confirm button requests a code for the given
 * action; once it is true the button submits the code and password. Its busy flag is separate from
 * the card's, so card buttons stay enabled while this dialog works.
 */
@Composable
private fun CustomerClosureActionDialog(
    title: String,
    action: String,
    otpSent: MutableState<Boolean>,
    confirmText: String,
    onDismiss: () -> Unit,
    onDone: (String, Boolean) -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val password = remember { mutableStateOf("") }
    val otpCode = remember { mutableStateOf("") }

    // A successful code request sets otpSent and keeps the dialog open. Any other success clears
    // otpSent and both inputs, then reports the result, treating ok = false as a failure. On an
    // exception the inputs are kept and a fallback message is used when the
    // exception has none.
    fun finish(action: suspend () -> ClosureActionResult) {
        scope.launch {
            busy.value = true
            runCatching { action() }
                .onSuccess { result ->
                    if (!otpSent.value && result.ok) {
                        otpSent.value = true
                        return@onSuccess
                    }
                    otpSent.value = false
                    password.value = ""
                    otpCode.value = ""
                    onDone(result.message, !result.ok)
                }
                .onFailure { onDone(it.message ?: "تعذر تنفيذ العملية", true) }
            busy.value = false
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    finish {
                        // The branch is chosen when the button is pressed: with no code sent it
                        // asks for one for this action; otherwise it sends the entered code and
                        // password.
                        if (!otpSent.value) ClosureApi.requestCustomerClosureOtp(action)
                        else ClosureApi.confirmCustomerClosure(action, otpCode.value, password.value)
                    }
                },
                enabled = !busy.value && (!otpSent.value || otpCode.value.trim().length >= 6
                        && password.value.trim().isNotEmpty()),
                content = { Text(if (!otpSent.value) "إرسال رمز التحقق" else confirmText) }
            )
        },
        dismissButton = { TextButton(onClick = onDismiss,
            content = { Text("إلغاء") }) },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The caller's explanatory content comes first, then the fields or text for the
                // current step.
                content()
                if (otpSent.value) {
                    Text(
                        "أدخل رمز التحقق وكلمة المرور الحالية.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF5B6470)
                    )
                    OutlinedTextField(
                        value = otpCode.value,
                        onValueChange = { otpCode.value = it.filter { c -> c.isDigit() }.take(8) },
                        singleLine = true,
                        label = { Text("رمز التحقق") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = { password.value = it },
                        singleLine = true,
                        label = { Text("كلمة المرور") },
                        visualTransformation = PasswordVisualTransformation(),
                        enabled = !busy.value,
                        modifier = Modifier.fillMaxWidth()
                    )
                } else {
                    Text(
                        "نرسل رمز التحقق إلى صندوق بريدك المسجل في حسابك. لا تُطلب كلمة المرور في هذه الخطوة.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF5B6470)
                    )
                }
            }
        }
    )
}

/** Public account-closure request screen. */
@Composable
fun AccountClosureRequestScreen() {
    // The screen needs no AppGraph; the request relies only on what the user types.
    val identity = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("user_data_deletion") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val failed = remember { mutableStateOf(false) }
    val completed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The identity must be 3 to 160 characters after trimming, so "  ab " (length 2) keeps the
    // button off. The password is not trimmed, so any character, including a space, counts.
    fun canSubmit(): Boolean =
        identity.value.trim().length in 3..160 && password.value.isNotEmpty() && !busy.value

    // The message is cleared and busy is set before the coroutine starts, so the button turns off
    // on the next frame rather than after the launch.
    fun submit() {
        message.value = null
        busy.value = true
        scope.launch {
            runCatching {
                ClosureApi.requestPublicClosure(identity.value, password.value, reason.value)
            }.onSuccess { result ->
                completed.value = result.ok
                message.value = result.message
                failed.value = !result.ok
            }.onFailure {
                message.value = it.message ?: "تعذر إرسال الطلب"
                failed.value = true
            }
            busy.value = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(Icons.Default.Shield, contentDescription = null, tint = Color(0xFF0F766E),
            modifier = Modifier.size(28.dp))
        Text("طلب إغلاق الحساب", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        Text(
            "أدخل بيانات دخولك لإرسال الطلب إلى PELBEVEX. نراجع الطلب أولًا، ولا يتوقف الاشتراك ولا تُحذف البيانات تلقائيًا.",
            style = MaterialTheme.typography.bodySmall,
            color = Color(0xFF5B6470)
        )
        // The completion branch replaces the form; its reset button restores every field,
        // including the default reason, so the next request starts clean.
        if (completed.value) {
            Text(
                "سيتواصل سامي النجار مع مالك الحساب قريبًا.",
                style = MaterialTheme.typography.bodySmall,
                color = Color(0xFF047857)
            )
            Button(
                onClick = {
                    identity.value = ""
                    password.value = ""
                    reason.value = "user_data_deletion"
                    completed.value = false
                    message.value = null
                    failed.value = false
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(10.dp),
                content = { Text("إرسال طلب آخر") }
            )
        } else {
            OutlinedTextField(
                value = identity.value,
                onValueChange = { identity.value = it },
                singleLine = true,
                label = { Text("اسم المستخدم أو البريد الإلكتروني") },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                singleLine = true,
                label = { Text("كلمة المرور") },
                visualTransformation = PasswordVisualTransformation(),
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth()
            )
            // Unlike the card's call, this passes the current reason so the picker can show the
            // selected option.
            ReasonPicker(reason.value) { reason.value = it }
            Button(
                onClick = { submit() },
                enabled = canSubmit(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(10.dp),
                content = { Text(if (busy.value) "جارٍ الإرسال…" else "إرسال طلب إغلاق الحساب") }
            )
        }
        // Shown outside both branches, so a success message stays visible under the completion
        // panel until a reset clears it.
        message.value?.let {
            Text(it, style = MaterialTheme.typography.bodySmall,
                color = if (failed.value) Color(0xFFB91C1C) else Color(0xFF047857))
        }
    }
}


// The second copy of Consequence (AccountClosureUi.6.kt, other default tint); AccountClosureUi.kt keeps one.
// /**
//  * tint is an ARGB Long passed to Color(Long). The icon is decorative, so it has no content
//  * description.
//  */
// @Composable
// private fun Consequence(icon: ImageVector, text: String, tint: Long = 0xFF2E5AA8) {
//     Row(
//         modifier = Modifier.fillMaxWidth(),
//         verticalAlignment = Alignment.Top,
//         horizontalArrangement = Arrangement.spacedBy(8.dp)
//     ) {
//         Icon(icon, contentDescription = null, tint = Color(tint), modifier = Modifier.size(16.dp))
//         Text(text, style = MaterialTheme.typography.bodySmall, color = Color(0xFF17202A))
//     }
// }
