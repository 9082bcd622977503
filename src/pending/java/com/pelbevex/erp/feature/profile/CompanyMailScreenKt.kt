/*
 * Shows the signed-in user's company mail from one JSON document fetched from /api/v1/mail and
 * kept in `data`. Every list, count and mode is rebuilt from that document on each recomposition.
 * A failed fetch stores its message in `problem`, and that replaces the whole body with an error.
 * Users with the "isManager" flag get ManagerMailPanel, toolbar actions and dialogs for the domain
 * editor and team assignment; everyone else gets AccountMailBox, fed only from the inbox. Dialogs
 * open and close through nullable or boolean state, and each successful change calls load() so the
 * screen is refreshed from the server.
 */
package com.pelbevex.erp.feature.profile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.CoroutineScope

@Composable
fun CompanyMailScreen() {
    // The graph supplies the API client, the router and the session store used below.
    val graph = LocalAppGraph.current
    val scope = rememberCoroutineScope()
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var problem by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableIntStateOf(0) }              // 0 الوارد · 1 الصادر
    var adding by remember { mutableStateOf(false) }
    var allowFor by remember { mutableStateOf<String?>(null) }  // شخص تُفتح له "سماح للجهاز"
    var writing by remember { mutableStateOf<Mail?>(null) }    // رسالة تحت التحرير (جديدة أو مسودة)
    var composing by remember { mutableStateOf(false) }
    var reading by remember { mutableStateOf<Mail?>(null) }    // الرسالة المفتوحة للقراءة
    var menuFor by remember { mutableStateOf<String?>(null) }   // المستخدم المفتوحة نافذة إدارته
    var domainEdit by remember { mutableStateOf(false) }     // تعديل نطاق الشركة
    var teamAdd by remember { mutableStateOf(false) }        // تعيين المدير لإدارة فريق

    // Runs on the composition's coroutine scope, so a pending fetch is cancelled when the screen
    // leaves composition. Success clears any earlier problem. Failure keeps the old data but sets
    // `problem`, which hides that data behind the error view until a later load succeeds.
    fun load() {
        scope.launch {
            runCatching { graph.apiClient.get("/api/v1/mail").body }
                .onSuccess { data = it; problem = null }
                .onFailure { problem = it.message ?: "تعذر تحميل البريد." }
        }
    }
    // The Unit key makes the first fetch run once, when the screen enters composition, and not on
    // every recomposition.
    LaunchedEffect(Unit) { load() }

    val myId = data?.optJSONObject("me")?.optString("employeeId").orEmpty()
    // أيّ حساب بريد يدير المدير تبويب "الصادر"؟ (متعدد الحسابات عند إسناد أكثر من شخص)
    var openAccount by remember { mutableStateOf<String?>(null) }
    // Keyed on the loaded document, so it runs again after every reload. It only assigns while
    // openAccount is null, so the account a manager picked survives refreshes, and only the first
    // load defaults it to the user's own "mail" address.
    data?.let { d ->
        LaunchedEffect(d) { if (openAccount == null) openAccount = d.optJSONObject("me")?.optString("mail") }
    }
    // Mails of one box in the loaded data; readByMe is whether myId is in "readBy".
    fun mails(key: String): List<Mail> =
        data?.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
            .map { m ->
                Mail(
                    m.optString("id"), m.optString("at"), m.optString("from"), m.optString("fromName"),
                    strings(m.optJSONArray("to")), strings(m.optJSONArray("cc")),
                    m.optString("subject"), m.optString("body"),
                    strings(m.optJSONArray("readBy")).contains(myId), m.optString("via"),
                )
            }

    val inbox = mails("inbox")
    val unread = inbox.count { !it.readByMe }

    // Clears the editor before filling the reader, so the reading view and the composer are never
    // open for the same message.
    fun openMail(m: Mail) {
        reading = m
        writing = null
        composing = false
    }
    // The composer replaces the screen while composing; writing is the message it opens on, or
    // null for a new one. Closing or sending clears both, and a send reloads the mail.
    if (composing) {
        val myMail = data?.optJSONObject("me")?.optString("mail").orEmpty()
        return MailCompose(graph, listOf(Box(myMail, "personal", "", "", emptyList())), emptyList(), "", writing,
            onBack = { writing = null; composing = false }, onConnectors = {}, onSent = { writing = null; composing = false; load() })
    }

    // The toolbar actions appear only when the loaded document marks the user as a manager. The
    // floating button clears `writing` so the composer opens empty and not on the last edited
    // message.
    AppScaffold(title = "البريد", subtitle = "بريدك داخل الشركة — بدون خادم بريد خارجي", onBack = graph.router::up, actions = {
        // "إضافة" وإدارة المستخدمين للمدير فوق حسابات بريد الفريق (لغير المدير: بريده فقط).
        if (data?.optBoolean("isManager") == true) {
            IconButton(onClick = { teamAdd = true }) { Icon(Icons.Default.PersonAdd, "إضافة", tint = NavyT) }
            IconButton(onClick = { domainEdit = true }) { Icon(Icons.Default.Settings, "إدارة المستخدمين", tint = NavyT) }
        }
    }, floatingAction = {
        ExtendedFloatingActionButton(
            onClick = { writing = null; composing = true }, containerColor = Navy, contentColor = NavyT,
            text = { Text("رسالة جديدة") }, icon = { Icon(Icons.Default.Edit, null) },
        )
    }) { modifier ->
        if (problem != null) {
            // The error takes priority over loaded data: once problem is set, neither panel is
            // shown.
            Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { ErrorMessage(problem) }
        } else {
            // While data is still null, the elvis branch at the end of this block shows a spinner
            // instead of either panel.
            data?.let { d ->
                val isManager = d.optBoolean("isManager")
                // Every account and box lookup reads from the same loaded document: openMails
                // ignores the account argument and selects by box key, and unreadFn always counts
                // the inbox. Sending resets the editor state through onDone, and deleting
                // refetches afterwards.
                if (isManager) {
                    // المدير يدير بريد الفريق — بريده عبر نقطة الإدارة.
                    ManagerMailPanel(
                        domain = d.optString("domain"), defaultPassword = d.optString("defaultPassword"),
                        staff = staffMail(d.optJSONArray("staff")), openId = openAccount,
                        onOpen = { openAccount = it }, openMails = { _, box -> mails(box) },
                        unreadFn = { _ -> mails("inbox").count { !it.readByMe } },
                        onSend = { from, to, cc, s, b -> submitSend(graph, scope, ::load, from, to, cc, s, b, onDone = { writing = null; composing = false }) },
                        onOpenMail = { openMail(it) }, onDelete = { from, m -> deleteMail(graph, scope, from, m) { load() } },
                        openedId = reading?.id, onClose = { reading = null }, onEdit = { writing = it; composing = true }, myEmpId = "",
                        onPick = { _, _, _ -> reading = null },
                        onPickAttachment = { _, _, _ -> },
                        onMenuManage = { menuFor = it },
                        onMenuDomain = { domainEdit = true },
                        onMenuAdvanced = graph.router::to,
                        nav = graph.router::to,
                        onRefresh = ::load,
                        modifier = modifier,
                        onMenuTeam = { teamAdd = true },
                    )
                } else {
                    // الموظف: بريده فقط عبر نقطة الحساب الذاتي (نفس المكوّن، وضع موظف).
                    val myMailSelf = d.optJSONObject("me")?.optString("mail") ?: ""
                    Column(modifier) {
                        // Falls back to the user's own address when the document has no "subtitle"
                        // or it is empty.
                        val sTitleSelf = d.optString("subtitle").ifEmpty { myMailSelf }
                        AppPresetPanel(title = "بريدك الإلكتروني", subtitle = sTitleSelf) {
                            // allowedPending comes from the "pending" array under "me", with empty
                            // entries dropped: ["a@x", "", "b@x"] gives ["a@x", "b@x"], and a
                            // missing array gives an empty list.
                            AccountMailBox(
                                accountEmpId = "", nav = graph.router::to, onPickAvatar = {},
                                incoming = { _, _ -> mails("inbox") },  // كل رسائل الحساب تصل الصندوق الواحد
                                onSend = { a, to, cc, sub, body -> Unit },
                                allowedPending = d.optJSONObject("me")?.optJSONArray("pending")?.let { pa -> (0 until pa.length()).mapNotNull { pa.optString(it).ifEmpty { null } } } ?: emptyList(),
                                myMail = myMailSelf,
                            )
                        }
                    }
                }
            } ?: Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }
    // Reading menuFor into a local gives the dialog text a non-null name, because the delegated
    // state property cannot be smart-cast.
    if (menuFor != null) {
        val who = menuFor ?: ""
        AlertDialog(onDismissRequest = { menuFor = null }, confirmButton = { TextButton(onClick = { menuFor = null }) { Text("إغلاق") } },
            title = { Text("إدارة المستخدم") },
            text = { Text("إدارة حساب $who من هنا:\n\n• إعادة تسمية المستخدم\n• تصغير اسم العرض للبريد\n• نقل الحساب لنطاق آخر\n• إلغاء الحساب\n\n") })
    }
    // The editor stays open only while the flag is set and the document still marks the user as a
    // manager. The empty-object fallback exists only to get a non-null value from the delegated
    // property, and onChanged refetches so edits appear on the screen.
    if (domainEdit && data?.optBoolean("isManager") == true) {
        val d = data ?: JSONObject()
        TeamDomainEditor(
            data = d,
            onEditUser = { menuFor = it },
            onDeleteUser = { menuFor = it },
            onClose = { domainEdit = false },
            onChanged = { load() },
        )
    }
    // A missing "staff" array gives a range of length zero, so the dialog lists nobody and the
    // confirm button cannot be enabled.
    if (teamAdd && data?.optBoolean("isManager") == true) {
        // المدير يُسنِد إدارة حساب بريد لمشرف فريقه (يظهر في وضعه دون صلاحية إدارة النظام).
        val team = data?.optJSONArray("staff").let { a -> (0 until (a?.length() ?: 0)).mapNotNull { a?.optJSONObject(it) } }
        // These states are remembered inside the conditional, so closing the dialog forgets them
        // and reopening it starts with an empty badge and no selection.
        var badge by remember { mutableStateOf("") }
        var emp by remember { mutableStateOf<String?>(null) }
        fun assign() {
            // The selection is matched by display name, so with duplicate names the first staff
            // entry wins. If nothing matches, it returns without sending a request.
            val sup = team.firstOrNull { it.optString("name") == emp } ?: return
            scope.launch {
                runCatching {
                    // The badge is trimmed, and a blank badge becomes null; org.json's put with a
                    // null value removes the key, so "  " sends no badge field. managerId falls
                    // back to an empty string when there is no session.
                    graph.apiClient.request("/api/v1/mail/team/assign", body = JSONObject()
                        .put("email", sup.optString("email")).put("employeeName", sup.optString("name"))
                        .put("managerId", graph.sessionStore.current()?.userId ?: "").put("badge", badge.trim().takeIf { it.isNotEmpty() }))
                }.onSuccess { teamAdd = false; load() }
                    .onFailure { problem = it.message ?: "تعذر تعيين المدير." }
            }
        }
        // On success the dialog closes and the data is reloaded. On failure the dialog stays open
        // while the error view replaces the screen behind it.
        AlertDialog(onDismissRequest = { teamAdd = false }, confirmButton = {
            TextButton(onClick = { assign() }, enabled = !emp.isNullOrEmpty()) { Text("تعيين") }
        }, dismissButton = { TextButton(onClick = { teamAdd = false }) { Text("إلغاء") } },
            title = { Text("إسناد إدارة حساب بريد لمشرف") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("المدير يدير حسابات فريقه فقط — حسابه الشخصي لا يمنحه صلاحية إدارة النظام.", style = MaterialTheme.typography.bodySmall, color = Muted)
                OutlinedTextField(badge, { badge = it }, label = { Text("النائب الدفاعي (Badge) اختياري") }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                team.forEach { e ->
                    val n = e.optString("name")
                    // Tapping the row or its radio button does the same thing, so either one
                    // selects the person by name.
                    Row(modifier = Modifier.fillMaxWidth().clickable { emp = n }, verticalAlignment = Alignment.CenterVertically) {
                        RadioButton(selected = emp == n, onClick = { emp = n })
                        Text("$n — ${e.optString("email")}", style = MaterialTheme.typography.bodySmall)
                    }
                }
            } })
    }
}


/*
 * Renders a company mail admin screen with three sections: a form that adds a mailbox, a dialog
 * that edits the tenant slug and provisions mail for it, and a form that creates or updates a
 * default mailbox. All form state is remembered locally in this composable. Each button launches a
 * coroutine on the screen's scope that calls graph.mailAdminRepo. A successful call writes its
 * result into the caller's outBox and clears errBox. A failure goes either to a section-local
 * error state or to errBox, depending on the section. The sections are passed as content to
 * CompanyMailBusinessActionBox, together with lastScoredOrClicked, outBox and errBox.
 */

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

        TextButton(onClick = { domainEdit.value = true }) { Text("Company Mail Domain") }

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


/*
 * Builds and sends a contact message from a profile mail screen, and defines two small text
 * styles. The send function reads sender, category, form and problem state, assembles one request
 * with device details and a system-generated attachment entry, and passes it to the contact
 * repository for the chosen mailbox. Failures surface through a nullable error-string state.
 */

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
