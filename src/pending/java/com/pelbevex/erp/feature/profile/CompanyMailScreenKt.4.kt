/*
 * Builds and sends a contact message from a profile mail screen, and defines two small text
 * styles. The send function reads sender, category, form and problem state, assembles one request
 * with device details and a system-generated attachment entry, and passes it to the contact
 * repository for the chosen mailbox. Failures surface through a nullable error-string state.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This takes a non-nullable state, so unlike the send function's error state it can set a message
 * but never clear one.
 */
private fun setErrorState(err: MutableState<String>, s: String) { err.value = s }

// Starts the send job for the selected mailbox on the given scope.
private fun companyMailScreenSend(
    scope: CoroutineScope,
    graph: AppGraph,
    box: String,
    sender: MutableState<AllowedSender>,
    allowFor: MutableState<AllowFor>,
    data: MutableState<ContactData>,
    problem: MutableState<ProblemRequest>,
    err: MutableState<String?>
) {
    scope.launch {
        // Clearing first removes a stale failure message as soon as a retry starts.
        err.value = null
        try {
            // Problem details are included only when the category is PROBLEM and hasAny is true;
            // otherwise the field is null.
            val req = SendContactRequest(
                from = ContactSender(name = data.value.senderName,
                    email = sender.value.address,
                    phone = data.value.senderPhone),
                to = TargetBox.USER_OR_ADMIN,
                allowedSender = ContactAllowedSender(id = sender.value.id,
                    email = sender.value.address,
                    name = sender.value.displayName),
                subjectTag = Platform.TAG,
                subject = data.value.subject,
                body = data.value.body,
                attachments = listOf(ContactAttachment(name = "device_info",
                    type = ContactAttachmentType.SYSTEM_GENERATED.value)),
                problem = if (allowFor.value == AllowFor.PROBLEM)
                    problem.value.takeIf { it.hasAny } else null,
                clientPlatform = Platform.TAG,
                clientAppVersion = Platform.APP_VERSION,
                deviceInfo = deviceInfo()
            )
            // getOrThrow turns a failed result into an exception, so the catch records "Send
            // failed: " plus its message, or the throwable itself when the message is null.
            graph.contactRepository.sendContact(req, box).getOrThrow()
        } catch (t: Throwable) { err.value = "Send failed: ${t.message ?: t}" }
    }
}

/**
 * Section heading text is 16sp with top and start padding.
 */
@Composable private fun Section(text: String) = Text(text, modifier = Modifier.padding(top = 6.dp, start = 6.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp)

/**
 * Note text is smaller, at 13sp, with horizontal padding only.
 */
@Composable private fun Note(text: String) = Text(text, modifier = Modifier.padding(horizontal = 6.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
