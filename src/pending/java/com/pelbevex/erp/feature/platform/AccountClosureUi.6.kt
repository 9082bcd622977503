/*
 * Compose UI for closing an account, with two entry points. The signed-in card loads the current
 * closure record once and shows one panel for each AccountClosureState. Every server call from the
 * card goes through a local run helper, which sets a shared busy flag and then stores either the
 * returned state or an error message. A string key decides which confirmation dialog is drawn
 * below the card. The reopen and cancel dialogs branch on an otpSent flag that the card owns, so
 * its value outlives any single dialog. The public screen collects credentials and a reason,
 * submits one request, and swaps the form for a completion panel when the request succeeds.
 */
package com.pelbevex.erp.feature.platform

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import java.time.LocalDate
import kotlinx.coroutines.launch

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
    // Set by run only on failure and by the action dialogs' onDone; failed chooses red or green
    // when it is shown.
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
 * tint is an ARGB Long passed to Color(Long). The icon is decorative, so it has no content
 * description.
 */
@Composable
private fun Consequence(icon: ImageVector, text: String, tint: Long = 0xFF2E5AA8) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, contentDescription = null, tint = Color(tint), modifier = Modifier.size(16.dp))
        Text(text, style = MaterialTheme.typography.bodySmall, color = Color(0xFF17202A))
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

    // On success it clears otpSent and both inputs, then reports the result, treating ok = false
    // as a failure. On an exception the inputs are kept and a fallback message is used when the
    // exception has none.
    fun finish(action: suspend () -> ClosureActionResult) {
        scope.launch {
            busy.value = true
            runCatching { action() }
                .onSuccess { result ->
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
