/*
 * Compose pieces for writing and sending a company email: a top bar whose send button runs
 * sendMail, and a body that lays out the form. Every form field is a MutableState holder passed in
 * by the caller, so the bar and the body read and write the same values. sendMail reads those
 * holders when it runs, raises busy around the network call, and reports the outcome through err
 * and a toast. splitRecipients decides both whether sending is enabled and which addresses are
 * sent.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** Split a recipients field on commas / Arabic comma / spaces / semicolons
 * and keep only the entries that contain an '@'. The compose screen keeps
 * "Send" disabled while this list is empty. */
internal fun splitRecipients(s: String): List<String> =
    s.split(',', '،', ' ', ';')
        .map { it.trim() }
        .filter { it.contains('@') }

private fun sendMail(
    scope: kotlinx.coroutines.CoroutineScope,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    err: androidx.compose.runtime.MutableState<String?>,
    graph: AppGraph,
    mailbox: androidx.compose.runtime.MutableState<String?>,
    to: androidx.compose.runtime.MutableState<String>,
    cc: androidx.compose.runtime.MutableState<String>,
    subject: androidx.compose.runtime.MutableState<String>,
    body: androidx.compose.runtime.MutableState<String>,
    onSent: () -> Unit,
) {
    // busy is set before launching so the send button turns off at once and a second tap cannot
    // start another send. err is cleared so an old error is not shown during the new attempt.
    busy.value = true; err.value = null
    scope.launch {
        try {
            val mb = graph.mail.send(
                mailbox = mailbox.value,
                to = splitRecipients(to.value),
                body = MailBody(
                    subject = subject.value.trim(),
                    html = body.value.trim(),
                    cc = splitRecipients(cc.value),
                ),
            )
            // On success, onSent runs before the toast, as the comment below says.
            if (mb.ok) {
                // Back to the inbox first, then show the toast.
                onSent.invoke(); toastSafe(scope, "تم إرسال الرسالة")
            } else {
                // A blank server message falls back to a fixed text. err is also handed to the
                // form body, so the failure appears there as well as in the toast.
                err.value = mb.msg.ifBlank { "تعذّر إرسال الرسالة" }
                toastSafe(scope, err.value ?: "تعذّر إرسال الرسالة")
            }
        } catch (e: Exception) {
            // When the scope is cancelled, no error or toast is shown. Any other exception becomes
            // a message in err and a toast.
            if (e !is CancellationException) {
                err.value = e.msg("خطأ غير متوقع")
                toastSafe(scope, err.value ?: "خطأ غير متوقع")
            }
        } finally {
            // Runs on every path, including cancellation, so the button is always enabled again.
            busy.value = false
        }
    }
}

/**
 * Body of the compose screen: a padded, spaced list that holds the mail form.
 */
@Composable
private fun MailBody(
    boxes: List<MailBox>,
    hints: List<String>,
    lastWord: String,
    outside: Boolean,
    gmail: String,
    onConnectors: () -> Unit,
    mailbox: MutableState<String?>,
    fromMenu: MutableState<Boolean>,
    to: MutableState<String>,
    cc: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
    err: MutableState<String?>,
    pad: PaddingValues,
) {
    // Fills the space left by the scaffold padding, adds 16dp inner padding and spaces the items
    // 12dp apart.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(pad),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Passes this list scope so mailBodyContent can add the form items to the column.
        mailBodyContent(outside, hints, mailbox, fromMenu, boxes, to, lastWord, cc, subject, gmail, onConnectors, body, err, this,)
    }
}

/**
 * Top bar with a back button and a send button. Send is enabled only while no send is running and
 * the To field yields at least one address. The click lambda is remembered with scope, graph and
 * onSent as keys. It reads the state holders when it runs, so later edits to the fields are still
 * sent.
 */
@Composable
private fun MailTopBar(
    onBack: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    graph: AppGraph,
    onSent: () -> Unit,
    busy: MutableState<Boolean>,
    to: MutableState<String>,
    err: MutableState<String?>,
    mailbox: MutableState<String?>,
    cc: MutableState<String>,
    subject: MutableState<String>,
    body: MutableState<String>,
) {
    CenterAlignedTopAppBar(
        title = { companyMailTitle() },
        navigationIcon = {
            IconButton(onClick = onBack) { companyMailBackIcon() }
        },
        actions = {
            val canSend = !busy.value && splitRecipients(to.value).isNotEmpty()
            val onSendClick = remember(scope, graph, onSent) {
                { sendMail(scope, busy, err, graph, mailbox, to, cc, subject, body, onSent,) }
            }
            IconButton(
                onClick = onSendClick,
                enabled = canSend,
            ) {
                // While a send is running, a small spinner replaces the send icon.
                if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = "إرسال")
            }
        },
        colors = TopAppBarDefaults.centerAlignedTopAppBarColors(containerColor = pageGround),
    )

}
