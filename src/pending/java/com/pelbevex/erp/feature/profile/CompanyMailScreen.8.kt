/*
 * Builds the items of a mail composer inside a lazy list, always in this order: the account card,
 * a notice shown only for recipients outside the company, the message body field, and an error
 * line when one is set. Every editable value arrives as MutableState owned by the caller. Each
 * item reads and writes that shared state directly and recomposes when it changes, so the function
 * itself holds no state.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy list items of the mail composer: the account card, the optional
 * outside-company notice, the body field and the error line.
 */
private fun LazyListScope.mailComposeItems(
    outside: Boolean,
    hints: List<QuickMailConfig>,
    from: MutableState<String>,
    fromMenu: MutableState<Boolean>,
    boxes: List<MailBox>,
    to: MutableState<String>,
    lastWord: String,
    cc: MutableState<String>,
    subject: MutableState<String>,
    gmail: String?,
    onConnectors: () -> Unit,
    body: MutableState<String>,
    err: MutableState<String?>,
) {
    item {
        AccountCard {
            // Sender, recipients, cc and subject are handled by mailComposeAccountSection, which
            // gets the same state objects, so edits there land in the caller's state.
            mailComposeAccountSection(hints, from, fromMenu, boxes, to, lastWord, cc, subject)
        }
    }
    // Addresses outside the company go through a linked Gmail/Outlook account.
    if (outside) {
        item {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surface) {
                Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Public, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(10.dp))
                    // When gmail is non-null, the notice names that linked account. When it is
                    // null, a prompt is shown together with the button below.
                    Text(
                        if (gmail != null) "عناوين خارج الشركة تُرسل عبر " + gmail
                        else "لعناوين خارج الشركة اربط Gmail أو Outlook",
                        Modifier.weight(1f), fontSize = 13.sp)
                    if (gmail == null) {
                        // The button appears only when no account is linked. Tapping it calls
                        // onConnectors, which leaves navigation to the caller.
                        TextButton(onConnectors) { Text("ربط") }
                    }
                }
            }
        }
    }
    item {
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface) {
            // Input is cut to its first 20000 characters, so a longer paste is truncated and the
            // stored body never exceeds that length.
            TextField(
                body.value,
                { body.value = it.take(20000) },
                Modifier.fillMaxWidth(),
                placeholder = { Text("اكتب رسالتك…") },
                minLines = 10,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent))
        }
    }
    // The error is read once per composition. Its item exists only while err holds a message, and
    // setting err to null removes the line.
    val error = err.value
    if (error != null) {
        item {
            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
}
