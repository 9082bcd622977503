/*
 * Renders the Arabic account-closure flow in Compose: a summary card that starts a cancellation
 * request and a modal that shows the retention offer, the consequences and an optional reason
 * before confirming. The card only reports clicks through its callbacks. The caller drives it with
 * hasPending and error. The modal keeps the chosen offer id in its own remembered state and hands
 * it to onConfirm. ReasonPicker keeps its chip and note state locally and reports one combined
 * string on every change.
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

@Composable
private fun Consequence(icon: ImageVector, text: String, tint: Long = 0xFF475569L) {
    Row(verticalAlignment = Alignment.Top) {
        // The contentDescription is null, so the icon is treated as decorative; the 2.dp top
        // padding lines it up with the first text line under Alignment.Top.
        Icon(icon, null, Modifier.size(18.dp).padding(top = 2.dp), tint = toned(tint))
        Spacer(Modifier.width(8.dp))
        Text(text, fontSize = 13.sp, lineHeight = 19.sp)
    }
}

/**
 * This list sets both the chip order and the exact text reported as the chosen reason.
 */
private val ClosureReasons = listOf("السعر مرتفع", "لم أعد أحتاج النظام", "أنتقل إلى نظام آخر", "صعوبة الاستخدام", "إغلاق النشاط", "أخرى")

@Composable
private fun ReasonPicker(onReason: (String) -> Unit) {
    // Both values start empty, so until a chip is picked only the note counts toward the reported
    // reason.
    var chosen by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    Text("سبب الإلغاء (اختياري)", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
    // The chips scroll horizontally because six labels can be wider than the screen.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        for (r in ClosureReasons) {
            // Each chip click and each note edit reports the non-blank parts joined by " — ". For
            // example, choosing "أخرى" with an empty note reports "أخرى", and adding the note "x"
            // reports "أخرى — x".
            FilterChip(selected = chosen == r,
                onClick = { chosen = r; onReason(listOf(r, note).filter { s -> s.isNotBlank() }.joinToString(" — ")) },
                label = { Text(r) })
        }
    }
    // السبب المختار والملاحظة يُرسلان معاً.
    OutlinedTextField(value = note,
        onValueChange = { note = it; onReason(listOf(chosen, it).filter { s -> s.isNotBlank() }.joinToString(" — ")) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("ملاحظة إضافية (اختياري)") }, maxLines = 3, shape = RoundedCornerShape(12.dp))
}

// التاريخ بصيغة اليوم.
private fun day(iso: String): String = iso.take(10)
/*
 * Builds two parts of an account-closure form in Compose. ReasonPicker keeps the picked suggestion
 * and the free-text note in its own remembered state, and reports their combined text upward
 * through a callback on every change. EmailConfirm holds no state: the caller stores the typed
 * text and passes it back in. Neither function checks the typed email against the expected
 * address.
 */
// Suggested closure reasons shown in the picker.
private val CLOSURE_REASON_SUGGESTIONS: List<String> = listOf(
    "لم أعد أستخدم Exampla",
    "الدفع / الأسعار غير مناسبة",
    "وجدت بديلاً أفضل",
    "ينقصني ميزة مهمة",
    "شركتي تغيّرت / مغلقة",
    "مجرد تجربة قصيرة",
    "أخرى (اكتبها بنفسك أدناه)",
)

// A picker prefilled with [CLOSURE_REASON_SUGGESTIONS] plus an optional free-text
// note. Calls [onReason] with the non-blank parts joined by " — " whenever the
// picked suggestion or the note changes.
@Composable
private fun ReasonPicker(onReason: (String) -> Unit, accent: Color) {
    // Single-select; tapping the active suggestion again clears it.
    var chosen by remember { mutableStateOf("") }
    // Both values exist only in this composition. onReason is not called on first display, so the
    // parent hears nothing until the first tap or edit.
    var note by remember { mutableStateOf("") }

    // Every row reads chosen during composition, so all rows update their sel state together after
    // a tap.
    CLOSURE_REASON_SUGGESTIONS.forEach { r ->
        val sel = chosen == r
        // chosen is set before onReason runs, so the callback gets the new selection. With chosen
        // "A" and note "n", tapping A reports "n" and tapping B reports "B — n". Clearing both
        // reports an empty string.
        Surface(
            onClick = {
                chosen = if (chosen == r) "" else r
                onReason(
                    listOf(chosen, note)
                        .filter { it.isNotBlank() }
                        .joinToString(" — ")
                )
            },
            shape = RoundedCornerShape(12.dp),
            color = if (sel) accent.copy(alpha = 0.10f) else MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, if (sel) accent else MaterialTheme.colorScheme.outlineVariant),
            modifier = Modifier.fillMaxWidth()
        ) {
            // Selection is shown by the marker, the font weight, the fill and the border, not by
            // color alone.
            Text(
                text = (if (sel) "● " else "○ ") + r,
                fontSize = 12.5.sp,
                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier.padding(10.dp)
            )
        }
    }
    // The note is cut to 300 characters before it is stored and reported. Longer pasted text is
    // truncated, so the field never holds more than 300 characters.
    OutlinedTextField(
        value = note,
        onValueChange = {
            note = it.take(300)
            onReason(
                listOf(chosen, note)
                    .filter { it.isNotBlank() }
                    .joinToString(" — ")
            )
        },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text("ملاحظة إضافية (اختياري)") },
        minLines = 2,
        shape = RoundedCornerShape(12.dp)
    )
}

/**
 * typed comes from the caller, which must pass each onTyped result back as typed for the field to
 * show what the user enters.
 */
@Composable
private fun EmailConfirm(email: String, typed: String, onTyped: (String) -> Unit) {
    // This label sits outside the left-to-right provider, so it follows the surrounding layout
    // direction.
    Text("للتأكيد اكتب البريد: $email", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
    // The email field is always laid out left-to-right.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        // Trimming on every change removes leading and trailing spaces at once, so the value
        // passed to onTyped never starts or ends with a space. The placeholder shows the expected
        // address.
        OutlinedTextField(
            value = typed, onValueChange = { onTyped(it.trim()) },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            placeholder = { Text(email) }, shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email)
        )
    }
}

/*
 * Lets a customer ask for their account to be closed and deleted, and turns a subscriber's closure
 * fields into a one-line status text. The card shows a destructive button that opens a
 * confirmation dialog listing the consequences. Confirming needs the typed email to match the
 * account email, and then calls the repository's requestClosure in a coroutine. On success a
 * second dialog appears, and dismissing it invokes onSignedOut. On failure the exception message
 * is shown in the error color and the dialog closes. The owner may also cancel the subscription
 * to the end of its period (after a confirmation) and, once that cancel is scheduled, renew it.
 */
@Composable
fun CustomerClosureCard(graph: AppGraph, email: String, onSignedOut: () -> Unit) {
    val scope = rememberCoroutineScope()
    // While a request is running, busy disables both the open and confirm buttons and blocks
    // dismissing the dialog by tapping outside it.
    var busy by remember { mutableStateOf(false) }
    // An empty string means no dialog is open; "cancel" or "delete" picks the confirmation dialog.
    var dialog by remember { mutableStateOf("") }
    var reason by remember { mutableStateOf("") }
    var typed by remember { mutableStateOf("") }
    var state by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var failed by remember { mutableStateOf(false) }
    // Set only after a successful request, and drives the sign-out notice dialog.
    var signOutAfter by remember { mutableStateOf(false) }
    // Read once when the card enters the composition, then from each cancel or renewal; a scheduled cancel moves the card to the renew branch.
    var closure by remember { mutableStateOf<AccountClosureState?>(null) }
    LaunchedEffect(Unit) {
        runCatching { AccountClosureApi.state(graph.apiClient) }.onSuccess { closure = it }
            .onFailure { failed = true; message = it.message ?: "حدث خطأ غير متوقع." }
    }

    // Cancels the subscription to the end of its period, or renews it; the card follows the state the server answers.
    fun subscription(renew: Boolean) {
        if (busy) return
        busy = true
        message = ""
        scope.launch {
            runCatching { if (renew) undoAccountClosure(graph) else cancelAccountClosure(graph, "") }
                .onSuccess { s ->
                    failed = false
                    if (!renew) {
                        message = if (s.cancelScheduled) "أُلغي التجديد — سيبقى الاشتراك مُفعّلاً حتى ${day(s.effectiveAt)}" else "أُلغي الاشتراك."
                    }
                    closure = s
                }
                .onFailure { failed = true; message = it.message ?: "حدث خطأ غير متوقع." }
            busy = false
            dialog = ""
        }
    }

    // Runs a closure request in the background and records its outcome.
    fun run(action: suspend () -> Unit) {
        // Raised before the launch so the buttons disable at once, and lowered after either
        // outcome.
        if (busy) return
        busy = true
        message = ""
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
        Text("إدارة الاشتراك والحساب", style = MaterialTheme.typography.titleMedium)
        val st = closure
        if (st != null && st.cancelScheduled) {
            Surface(shape = RoundedCornerShape(12.dp), color = toned(0xFFB45309).copy(alpha = 0.1f)) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("ألغيت التجديد", color = toned(0xFFB45309), fontWeight = FontWeight.Bold)
                    Text("يبقى اشتراكك يعمل حتى " + day(st.effectiveAt) + " ثم يتوقف. بياناتك لا تُحذف.", fontSize = 13.sp)
                }
            }
            // Renew goes straight to the server, without a confirmation dialog.
            Button(onClick = { subscription(renew = true) }, Modifier.fillMaxWidth(), enabled = !busy) { Text("تجديد الاشتراك") }
        } else {
            OutlinedButton(onClick = { dialog = "cancel" }, Modifier.fillMaxWidth(), enabled = !busy) { Text("إلغاء الاشتراك لنهاية الفترة") }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        Button(
            onClick = { dialog = "delete" },
            enabled = !busy,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
        ) {
            Text("إرسال طلب إغلاق الحساب وحذفه")
        }
    }

    if (dialog == "cancel") {
        AlertDialog(
            onDismissRequest = { if (!busy) dialog = "" },
            title = { Text("إلغاء الاشتراك") },
            text = { Consequence(Icons.Default.Schedule, "يبقى اشتراكك يعمل حتى نهاية الفترة المدفوعة، ثم يتوقف الدخول. لا تُحذف بياناتك.") },
            confirmButton = { TextButton(onClick = { subscription(renew = false) }, enabled = !busy) { Text("تأكيد الإلغاء") } },
            dismissButton = { TextButton(onClick = { dialog = "" }) { Text("تراجع") } },
        )
    }

    if (dialog == "delete") {
        AlertDialog(
            onDismissRequest = { if (!busy) dialog = "" },
            title = { Text("إغلاق الحساب وحذفه نهائيًا") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Consequence(Icons.Default.Logout, "يتوقف الحساب الآن وتُسجّل كل الأجهزة خروجها.", 0xFFB91C1C)
                    Consequence(Icons.Default.DeleteForever, "بعد 30 يومًا يُحذف الحساب نهائيًا: المستخدمون والفواتير والمخزون والحسابات وكل البيانات وقاعدة بياناتها. لا يمكن استرجاعها بعد ذلك.", 0xFFB91C1C)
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
                    run { AccountClosureApi.delete(graph.apiClient, reason, typed) }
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

/*
 * Renders the account-closure part of a subscriber screen in Compose. It shows a status banner,
 * the closure actions that the subscriber's current flags allow, and at most one confirmation
 * dialog at a time. A single string state selects which dialog is open, and each dialog branch
 * keeps its own input state. Confirm buttons get the coroutine scope, the graph, the shared busy
 * flag and callbacks for onDone, for switching or closing the dialog and for setting the error
 * text. While busy is true every action button is disabled, a progress bar shows and dialogs
 * ignore dismiss requests.
 */
/** يعرض حالة إقفال المشترك وأزرار الإلغاء وجدولة الحذف والحذف الفوري. */
@Composable
fun SubscriberClosureSection(graph: AppGraph, s: PlatformSubscriber, onDone: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var, so the same instance can be
    // passed to submitClosure and the confirm buttons and they share one flag with this
    // composable.
    val busy = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Empty string means no dialog. "cancel", "schedule" and "delete" pick a branch of the when
    // below, and any other value shows nothing.
    val dialogState = remember { mutableStateOf("") }
    var dialog by dialogState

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
            onClick = { subscriberClosureAct(scope, busy, onDone, dialogState, errorState) { reopenSubscriber(graph, s) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) {
            ReopenButtonLabel(s)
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
            val reason = remember { mutableStateOf("") }
            ErpSheetDialog(
                // لا يُغلق الحوار أثناء تنفيذ الطلب
                onDismissRequest = { if (!busy.value) dialog = "" },
                confirmButton = {
                    ClosureConfirmButton(scope, onDone, busy, dialogState, errorState, { cancelSubscriber(graph, s, reason.value) }) { Text("إلغاء الاشتراك") }
                },
                dismissButton = { DismissDialogButton(dialogState) },
                title = { ClosureDialogTitle(who) },
                text = { ClosureDialogText(reason) },
            )
        }
        "schedule" -> {
            val reason = remember { mutableStateOf("") }
            // The days value likewise resets to 30 each time the schedule dialog opens.
            val days = remember { mutableStateOf(30) }
            ErpSheetDialog(
                onDismissRequest = { if (!busy.value) dialog = "" },
                confirmButton = {
                    ClosureConfirmButton(scope, onDone, busy, dialogState, errorState, { cancelSubscriberWithDays(graph, s, reason.value, days.value) }) { Text("جدولة الحذف") }
                },
                dismissButton = { DismissDialogButton(dialogState) },
                title = { DeletionScheduleTitle(who) },
                text = { DeletionOptions(days, reason) },
            )
        }
        "delete" -> {
            // typed goes both to DeleteConfirmField for editing and to DeleteConfirmButton, so the
            // button recomposes with every keystroke.
            var typed by remember { mutableStateOf("") }
            ErpSheetDialog(
                onDismissRequest = { if (!busy.value) dialog = "" },
                confirmButton = {
                    if (typed.equals(s.email, ignoreCase = true)) {
                        ClosureConfirmButton(scope, onDone, busy, dialogState, errorState, { deleteSubscriberForGood(graph, s, typed) }) { Text("حذف نهائي") }
                    }
                },
                dismissButton = { DismissDialogButton(dialogState) },
                icon = { Icon(Icons.Default.DeleteForever, null) },
                title = { Text("حذف $who نهائيًا") },
                text = { EmailConfirm(s.email, typed) { typed = it } },
            )
        }
    }
}

/*
 * Builds the parts of a dialog that schedules a company for deletion: a title naming the company,
 * a cancel button and a scrolling body of warnings, delay chips and a reason picker. The open
 * dialog, the chosen delay in days and the reason are MutableState values owned by the caller, so
 * these composables only read and write them.
 */
@Composable
private fun DismissDialogButton(dialog: MutableState<String>) {
    // Only an empty string is written on dismissal, so the chosen days and reason keep their
    // values.
    TextButton(onClick = { dialog.value = "" }) { Text("إلغاء") }
}

@Composable
private fun DeletionScheduleTitle(company: String) {
    Text("جدولة حذف $company")
}

@Composable
private fun DeletionOptions(days: MutableState<Int>, reason: MutableState<String>) {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The tint is a raw ARGB value; the last one keeps Consequence's default.
        Consequence(Icons.Default.Logout, "يتوقف الحساب الآن وتُسجّل أجهزته خروجها.", 0xFFB91C1C)
        Consequence(Icons.Default.DeleteForever, "في الموعد تُحذف نهائيًا مع مستخدميها وبياناتها وقاعدة بياناتها.", 0xFFB91C1C)
        Consequence(Icons.Default.Restore, "يمكن إعادة فتحها قبل الموعد فيُلغى الحذف.")
        Text("الحذف بعد", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.5.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            for (d in listOf(7, 30, 90)) {
                // A chip is selected only when days equals it exactly; a starting value of 14
                // leaves no chip selected until one is tapped.
                FilterChip(selected = days.value == d, onClick = { days.value = d }, label = { Text("$d يومًا") })
            }
        }
        // Each pick overwrites the shared reason, so the last one wins.
        ReasonPicker(
            onReason = { r -> reason.value = r }
        )
    }
}

/*
 * Builds the parts of a subscriber account-closure dialog in Compose: its title, scrolling body,
 * reopen-button label and confirm button. The confirm button passes its suspend action to
 * subscriberClosureAct, which runs it in the caller's coroutine scope. The MutableState holders
 * busy, dialog and error are shared by the caller and these functions. busy disables the button
 * while the action runs. A success clears dialog and error before the action's result goes to
 * onDone.
 */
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
    // A tap that arrives while an action is still running is ignored.
    if (busy.value) return
    // Set before the launch, so the confirm button is disabled right away and a second tap
    // cannot start a duplicate action.
    busy.value = true
    // launch returns at once, so onClick does not block; the remaining steps run later inside the
    // caller's scope.
    scope.launch {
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
