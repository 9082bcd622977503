/*
 * Builds the sheet form that creates a company mailbox under a fixed domain. All field values live
 * in MutableState objects the caller owns, so they outlast recomposition and the caller can read
 * them too. Typed text goes into local, name and instructions. On submit, those values are sent
 * through graph.api.createMailbox inside the caller's coroutine scope. While the request runs,
 * adding is true. A failure puts the exception message into err, and a success clears problem.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.common.EmailSuggestBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the bottom sheet for adding a company mail address, and the setter used
// when the current user's address is picked for "allow for".
private fun onAllowForChanged(self: String, allowFor: MutableState<String>) {
    allowFor.value = self
}

@Composable
private fun ColumnScope.MailSheetContent(
    domain: String,
    scope: CoroutineScope,
    graph: AppGraph,
    local: MutableState<String>,
    name: MutableState<String>,
    instructions: MutableState<String>,
    err: MutableState<String?>,
    adding: MutableState<Boolean>,
    data: MutableState<*>,
    problem: MutableState<String?>,
) {
    Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 28.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("إضافة بريد عمل", fontWeight = FontWeight.Bold, fontSize = 19.sp)
        // The suggestion box gets the current local part and the domain as its query, and it wraps
        // the address field given as its trailing lambda.
        EmailSuggestBox(
            query = local.value, domain = domain, onPick = { }, includeTrackers = true
        ) {
            OutlinedTextField(
                value = local.value,
                // Only lowercase letters, digits and "._-" are kept, at most 30 characters.
                onValueChange = { v -> local.value = v.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '.' || it == '_' || it == '-' }.take(30) },
                label = { Text("اسم البريد") },
                placeholder = { Text("ابحث عن زميل أو اكتب الاسم") },
                suffix = { Text("@$domain", color = MaterialTheme.colorScheme.onSurfaceVariant) },
                singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(),
            )
        }
        // The display name is cut to its first 80 characters as it is typed.
        OutlinedTextField(value = name.value, onValueChange = { name.value = it.take(80) }, label = { Text("اسم يظهر في البريد الصادر (اختياري)") }, singleLine = true, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth())
        // Instructions are capped at 1000 characters, and the field shows at least three lines.
        OutlinedTextField(value = instructions.value, onValueChange = { instructions.value = it.take(1000) }, label = { Text("تعليمات لمكوّن الرد التلقائي (اختياري) — مثلاً: كن رسمياً وقصيراً") }, shape = RoundedCornerShape(12.dp), modifier = Modifier.fillMaxWidth(), minLines = 3)
        // Any error from the last submit attempt is shown here in the error colour until the next
        // attempt clears it.
        err.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
        // The filtered local part must be at least two characters long, so "ab" enables the button
        // and "a" leaves it disabled.
        val canSubmit = local.value.length >= 2
        Button(
            onClick = {
                scope.launch {
                    // The old error is cleared before the call, so a message from an earlier
                    // failure never shows alongside a new attempt.
                    adding.value = true; err.value = null
                    try {
                        // A blank name or blank instructions, such as "   ", are sent as null
                        // rather than as whitespace.
                        graph.api.createMailbox(com.pelbevex.erp.data.remote.MailboxCreateRequest(
                            local = local.value, display_name = name.value.ifBlank { null },
                            reply_instructions = instructions.value.ifBlank { null },
                        ))
                        // Reached only when createMailbox returns without throwing, and the
                        // finally block then resets adding whether the call succeeded or failed.
                        problem.value = null
                    } catch (e: Exception) { err.value = e.message }
                    finally { adding.value = false }
                }
            },
            enabled = canSubmit, shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) { Text("إضافة البريد") }
    }
}
