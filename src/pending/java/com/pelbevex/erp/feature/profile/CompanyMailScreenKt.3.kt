/*
 * Renders a company mail admin screen with three sections: a form that adds a mailbox, a dialog
 * that edits the tenant slug and provisions mail for it, and a form that creates or updates a
 * default mailbox. All form state is remembered locally in this composable. Each button launches a
 * coroutine on the screen's scope that calls graph.mailAdminRepo. A successful call writes its
 * result into the caller's outBox and clears errBox. A failure goes either to a section-local
 * error state or to errBox, depending on the section. The sections are passed as content to
 * CompanyMailBusinessActionBox, together with lastScoredOrClicked, outBox and errBox.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.launch

/**
 * outBox and errBox are owned by the caller, so results and messages written here outlive this
 * screen's own state and can be read by the caller.
 */
@Composable
fun CompanyMailScreen(
    graph: AppGraph,
    selection: TenantSelection,
    apiReady: Boolean,
    lastScoredOrClicked:
      MutableState<Boolean>,
    outBox: MutableState<Any?>,
    errBox: MutableState<String?>,
    onBack: () -> Unit,
) {
    // Coroutines launched here are tied to this composition, so a repository call still running
    // when the screen leaves composition is cancelled.
    val scope = rememberCoroutineScope()
    // Seeded from selection.slug only on first composition, because remember has no key here. A
    // later change to selection does not reset an edit in progress.
    val slug = remember { mutableStateOf(selection.slug) }
    val domainEdit = remember { mutableStateOf(false) }
    val domainErr = remember { mutableStateOf<String?>(null) }

    // State for the Add Mailbox section. Its errors are shown inside the section through addErr
    // rather than through errBox.
    val addName = remember { mutableStateOf("") }
    val addLocal = remember { mutableStateOf("") }
    val instructions = remember { mutableStateOf("") }
    val adding = remember { mutableStateOf(false) }
    val addErr = remember { mutableStateOf<String?>(null) }

    // The default mailbox form starts prefilled with "Admin" and "support", while the password
    // starts empty, so its button begins disabled.
    val name = remember { mutableStateOf("Admin") }
    val local = remember { mutableStateOf("support") }
    val password = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    CompanyMailBusinessActionBox(
        lastScoredOrClicked = lastScoredOrClicked,
        outBox = outBox,
        errBox = errBox,
    ) {
        ModuleSectionCard(title = "Add Mailbox") {
            OutlinedTextField(
                value = addName.value,
                onValueChange = { addName.value = it },
                label = { Text("Display name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
                value = addLocal.value,
                onValueChange = { addLocal.value = it },
                label = { Text("Local part") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
                value = instructions.value,
                onValueChange = { instructions.value = it },
                label = { Text("Instructions") },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            addErr.value?.let { t ->
                Text(
                    t,
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
            TextButton(
                onClick = {
                    scope.launch {
                        // addErr is cleared before the call, so a stale message disappears as soon
                        // as a new attempt starts.
                        adding.value = true
                        addErr.value = null
                        try {
                            // The local part is passed first, then the display name and the
                            // instructions. This is not the order in which the fields appear on
                            // screen.
                            outBox.value = graph.mailAdminRepo.addMailbox(
                                addLocal.value,
                                addName.value,
                                instructions.value,
                            )
                            errBox.value = null
                        } catch (e: Exception) {
                            // Any exception, including one with a null message, ends up as text in
                            // this section, with "Failed" as the fallback.
                            addErr.value = e.message ?: "Failed"
                        } finally {
                            adding.value = false
                        }
                    }
                },
            ) { Text("Add") }
        }

        if (domainEdit.value) {
            AlertDialog(
                onDismissRequest = { domainEdit.value = false },
                title = { Text("Company Mail Domain") },
                text = {
                    Column {
                        // Example: typing "My Co!" becomes "my co!" after lowercasing, and the
                        // filter then leaves "myco". Any result longer than 24 characters is cut
                        // to its first 24.
                        OutlinedTextField(
                            value = slug.value,
                            // Only lowercase letters, digits and hyphens, at most 24 characters.
                            onValueChange = { v ->
                                val s = v.lowercase().filter { it in 'a'..'z' || it in '0'..'9' || it == '-' }
                                slug.value = s.take(24)
                            },
                            label = { Text("Tenant slug") },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                        )
                        domainErr.value?.let { t ->
                            Text(
                                t,
                                modifier = Modifier.padding(top = 6.dp),
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 13.sp,
                            )
                        }
                    }
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            scope.launch {
                                domainErr.value = null
                                try {
                                    // The filter above has already lowercased the slug and dropped
                                    // spaces, so this normalisation mostly repeats it. It does
                                    // make sure the repository only ever gets a trimmed, lowercase
                                    // name.
                                    val n = slug.value.lowercase().trim()
                                    outBox.value = graph.mailAdminRepo.ensureProvisioned(n)
                                    errBox.value = null
                                    // The dialog closes only after provisioning succeeds. On
                                    // failure it stays open, so domainErr can be shown under the
                                    // field.
                                    domainEdit.value = false
                                } catch (e: ServerException) {
                                    // Prefers the message parsed from the raw server body. If
                                    // parsing gives no message, it falls back to the exception's
                                    // message, and a blank message becomes "Server error".
                                    val p = ServerProblem.parse(e.raw)
                                    domainErr.value = p?.message ?: (e.message.ifBlank { "Server error" })
                                } catch (e: Exception) {
                                    domainErr.value = e.message ?: "Failed"
                                }
                            }
                        },
                        enabled = slug.value.length >= 3,
                    ) { Text("Save") }
                },
                dismissButton = {
                    TextButton(
                        onClick = { domainEdit.value = false },
                    ) { Text("Cancel") }
                },
            )
        }

        ModuleSectionCard(title = "Mailbox Default") {
            OutlinedTextField(
                value = name.value,
                onValueChange = { name.value = it },
                label = { Text("Display name") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
                value = local.value,
                onValueChange = { local.value = it },
                label = { Text("Local part (e.g., support)") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            OutlinedTextField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text("Password") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            )
            // When Seed returns a non-null value for err, that value is shown through
            // InboxErrorText.
            Seed(err.value)?.let { t ->
                com.pelbevex.erp.feature.inbox.InboxErrorText(t)
            }
            PrimaryButton(
                text = "Create or Update Mailbox",
                onClick = {
                    scope.launch {
                        // busy drives both the loading indicator and the enabled flag, which
                        // blocks a second submit while a request is running.
                        busy.value = true
                        errBox.value = null
                        try {
                            val nm = name.value
                            val lp = local.value
                            val pw = password.value
                            // Repeats the enabled-state rule at click time. Name and local part
                            // must not be blank, but the password only has to be non-empty, so a
                            // password made only of spaces passes. The early return still runs the
                            // finally block, so busy is reset.
                            if (nm.isBlank() || lp.isBlank() || pw.isEmpty()) {
                                errBox.value = "Name, local part and password are required."
                                return@launch
                            }
                            // Unlike the Add Mailbox section, this section sends failures to the
                            // shared errBox. errBox was already cleared when the click started.
                            outBox.value = graph.mailAdminRepo.createMailbox(nm, lp, pw)
                        } catch (e: ServerException) {
                            val p = ServerProblem.parse(e.raw)
                            // Uses the same parsing and fallback order as the domain dialog: the
                            // parsed problem message first, then the exception's message, then
                            // "Server error" when that message is blank.
                            errBox.value = p?.message ?: (e.message.ifBlank { "Server error" })
                        } catch (e: Exception) {
                            errBox.value = e.message ?: "Failed"
                        } finally {
                            // Runs on success, on failure and on the validation return, so the
                            // button never stays stuck in its loading state.
                            busy.value = false
                        }
                    }
                },
                loading = busy.value,
                enabled = !busy.value && name.value.isNotBlank() && local.value.isNotBlank() &&
                    password.value.isNotEmpty(),
                modifier = Modifier.fillMaxWidth(),
            )
        }

    }
}
