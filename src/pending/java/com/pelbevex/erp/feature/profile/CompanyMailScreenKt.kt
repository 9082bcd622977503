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

    // Clears the reader before filling the editor, so the reading view and the composer are never
    // open for the same message.
    fun openMail(m: Mail) {
        reading = null
        writing = m
        composing = true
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
