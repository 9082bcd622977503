/*
 * The auto-messaging screen and its background runner. The screen has four tabs: rules (switch a
 * rule on or off), due messages (computed from the cached snapshot, rules and contacts, then sent
 * through the phone queue, the server queue or a manual share, as the settings' mode says),
 * contacts (each party's WhatsApp number, email and opt-out, saved to the server) and the log with
 * the queue (cancel a queued message, upload the phone's send log). The sender-phone card pairs
 * the phone that sends. AutoMessagingRunner runs AutoMessaging.run at most every six hours while a
 * user is signed in, and uploads the phone's send log, so due messages go out without opening the
 * screen.
 *
 * Asks the server to cancel one queued message, then reloads the log and queue.
 *
 * Forwards the auto-messaging screen's state holders unchanged to loadAutoMessagingScreen, so one
 * call reloads settings, rules, contacts, snapshot, log and queue.
 *
 * Saves the edited contact map and reports the outcome through the shared message state: an Arabic
 * confirmation on success, otherwise the error's server text.
 *
 * Sends a batch of due messages through the phone queue, the server queue or manual sharing,
 * depending on the settings "mode", which counts as "api" when absent. The outcome is reported
 * through the shared message state, and a server success also reloads the log and queue.
 *
 * Pushes the device-side message log to the server, then refreshes the log and queue state.
 *
 * Shares one due message, preferring an app intent that carries a generated invoice file to the
 * recipient's number, and otherwise using the plain share path.
 *
 * Renders one entry of a message log card from a JSON object: a schedule icon, a text column with
 * the name and a summary line, and a cancel button. Fields are read with optString, so missing
 * keys give empty text rather than exceptions. The button only reports the entry's id to the
 * caller's onCancel, which does the cancelling.
 */
package com.pelbevex.erp.feature.messaging

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EventBusy
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import com.pelbevex.erp.ui.theme.toned
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** The accent of customer rules; supplier rules use violet. */
internal val Teal = Color(0xFF0F766E)

private const val RUN_EVERY_MS = 6 * 60 * 60 * 1000L

internal fun ruleIcon(type: String): ImageVector = when (type) {
    "due_soon" -> Icons.Default.NotificationsActive
    "overdue" -> Icons.Default.EventBusy
    "thanks" -> Icons.Default.ThumbUp
    "new_invoice" -> Icons.Default.ReceiptLong
    else -> Icons.Default.Payments
}

/** One line about a rule: its channels and its day setting, e.g. "واتساب • 3 يوم". */
internal fun ruleSummary(rule: MsgRule): String {
    val type = RuleTypes.of(rule.type)
    val channels = rule.channels.joinToString("، ") { if (it == "email") "البريد" else "واتساب" }.ifBlank { "بلا قناة" }
    val days = if (type.usesDays) " • ${type.daysLabel} ${rule.days}" else ""
    val monthDay = if (type.usesDayOfMonth) " • يوم ${rule.dayOfMonth} من الشهر" else ""
    return channels + days + monthDay
}

/** Shares one message by hand: WhatsApp through a wa.me link, email through the mail app. */
internal fun share(context: Context, settings: JSONObject, message: DueMessage) {
    val intent = if (message.channel == "email") {
        Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(message.to)))
            .putExtra(Intent.EXTRA_SUBJECT, message.subject).putExtra(Intent.EXTRA_TEXT, message.body)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${waDigits(message.to, settings.optString("countryCode"))}?text=${Uri.encode(message.body)}"))
    }
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** The server's send log and queue (GET /api/v1/messaging/queue); a failure keeps both lists. */
internal suspend fun loadAutoMessagingLog(graph: AppGraph, log: MutableState<List<JSONObject>>, queue: MutableState<List<JSONObject>>) {
    runCatching { graph.apiClient.get("/api/v1/messaging/queue").body }.onSuccess { body ->
        fun list(key: String) = body.optJSONArray(key)?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty()
        log.value = list("log"); queue.value = list("queue")
    }
}

/** Settings, rules (the defaults when the server has none), contacts, the snapshot, log and queue. */
internal suspend fun loadAutoMessagingScreen(
    loading: MutableState<Boolean>,
    graph: AppGraph,
    settings: MutableState<JSONObject>,
    rules: MutableState<List<MsgRule>>,
    contacts: MutableState<Map<String, MsgContact>>,
    message: MutableState<String?>,
    tenant: String,
    snapshot: MutableState<NativeErpSnapshot?>,
    log: MutableState<List<JSONObject>>,
    queue: MutableState<List<JSONObject>>,
) {
    loading.value = true
    runCatching {
        settings.value = AutoMessaging.settings(graph)
        rules.value = AutoMessaging.rules(graph).ifEmpty { defaultRules() }
        contacts.value = AutoMessaging.contacts(graph)
    }.onFailure { message.value = serverMessage(it) }
    if (tenant.isNotBlank()) snapshot.value = runCatching { graph.nativeSyncRepository.cachedSnapshot(tenant) }.getOrNull()
    loadAutoMessagingLog(graph, log, queue)
    loading.value = false
}

@Composable
fun AutoMessagingRunner(graph: AppGraph, user: AuthUser) {
    val context = LocalContext.current.applicationContext
    val tenant = user.tenantId.orEmpty()
    LaunchedEffect(tenant) {
        if (tenant.isBlank()) return@LaunchedEffect
        while (true) {
            if (System.currentTimeMillis() - AutoMessaging.lastRun(context, tenant) >= RUN_EVERY_MS) {
                runCatching { AutoMessaging.run(graph, context, tenant, user.companyName) }
            }
            runCatching { DeviceQueue.syncLog(graph, context) }
            delay(15 * 60_000L)
        }
    }
}

@Composable
fun AutoMessagingScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tenant = user?.tenantId.orEmpty()
    val company = user?.companyName.orEmpty()
    val loading = remember { mutableStateOf(false) }
    val settings = remember { mutableStateOf(JSONObject()) }
    val rules = remember { mutableStateOf<List<MsgRule>>(emptyList()) }
    val contacts = remember { mutableStateOf<Map<String, MsgContact>>(emptyMap()) }
    val message = remember { mutableStateOf<String?>(null) }
    val snapshot = remember { mutableStateOf<NativeErpSnapshot?>(null) }
    val log = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val queue = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val deviceQueue = remember { mutableStateOf(DeviceQueue.queue(context)) }
    val editing = remember { mutableStateOf(Triple("", "", "")) }
    var tab by remember { mutableIntStateOf(0) }
    LaunchedEffect(tenant) { reloadAutoMessaging(loading, graph, settings, rules, contacts, message, tenant, snapshot, log, queue) }
    val due = remember(snapshot.value, rules.value, contacts.value, settings.value) {
        snapshot.value?.let { AutoMessaging.due(it, rules.value, contacts.value, settings.value.optString("senderLabel").ifBlank { company }, settings.value.optString("senderPhone")) }.orEmpty()
    }
    // Parties that can receive messages: customers ("c:") and suppliers ("s:") with name and phone.
    val parties = remember(snapshot.value) {
        val s = snapshot.value
        s?.customers.orEmpty().map { Triple("c:${it.code}", it.arabicName.ifBlank { it.englishName }, it.phone) } + s?.suppliers.orEmpty().map { Triple("s:${it.code}", it.arabicName.ifBlank { it.englishName }, it.phone) }
    }
    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("الرسائل التلقائية", onBack) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            TabRow(selectedTabIndex = tab) {
                listOf("القواعد", "المستحقة", "جهات الاتصال", "السجل").forEachIndexed { i, t -> Tab(tab == i, { tab = i }, text = { Text(t, fontSize = 12.sp) }) }
            }
            LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                message.value?.let { m -> item("message") { Text(m, color = purchaseInk) } }
                if (loading.value) item("loading") { Text("جارٍ التحميل…", color = purchaseMuted) }
                when (tab) {
                    0 -> {
                        item("sender") { SenderPhoneCard(graph) }
                        items(rules.value, key = { it.id }) { rule ->
                            PurchaseCard {
                                AutoMessagingRuleRow(rule, RuleTypes.of(rule.type), rules.value) { next ->
                                    rules.value = next
                                    scope.launch { runCatching { AutoMessaging.saveRules(graph, next) }.onFailure { message.value = serverMessage(it) } }
                                }
                            }
                        }
                    }
                    1 -> {
                        item("send") {
                            Button(enabled = due.isNotEmpty(), onClick = {
                                scope.launch { sendDueMessages(context, tenant, company, due, settings, deviceQueue, message, graph, log, queue) }
                            }, modifier = Modifier.fillMaxWidth()) { Text("إرسال ${due.size} رسالة مستحقة") }
                        }
                        if (due.isEmpty()) item("noDue") { Text("لا توجد رسائل مستحقة اليوم.", color = purchaseMuted) }
                        items(due, key = { it.key }) { m ->
                            PurchaseCard(onClick = { scope.launch { shareDueMessage(context, m, graph, tenant, settings, company) } }) {
                                Text("${m.name} • ${m.ruleName}", color = purchaseInk)
                                Text(m.body, color = purchaseMuted, fontSize = 12.sp, maxLines = 3)
                            }
                        }
                    }
                    2 -> items(parties, key = { it.first }) { p ->
                        PurchaseCard(onClick = contactEditAction(p, editing)) {
                            ContactsTabCardContent(contacts.value[p.first] ?: MsgContact(), p)
                        }
                    }
                    else -> {
                        item("sync") {
                            TextButton(onClick = { scope.launch { runCatching { syncDeviceLogAndReload(graph, context, log, queue) }.onFailure { message.value = serverMessage(it); loadAutoMessagingLog(graph, log, queue) } } }) { Text("رفع سجل الجوال") }
                        }
                        items(queue.value, key = { "q:" + it.optString("id") }) { q ->
                            PurchaseCard { LogTabCardContent(q) { id -> scope.launch { cancelQueuedMessage(graph, id, log, queue) } } }
                        }
                        items(log.value.withIndex().toList(), key = { "l:" + it.index }) { (_, entry) ->
                            PurchaseCard {
                                Text("${entry.optString("name")} • ${entry.optString("status")}", color = purchaseInk, fontSize = 13.sp)
                                Text("${entry.optString("rule")} • ${entry.optString("at").take(16).replace('T', ' ')}", color = purchaseMuted, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }
        }
    }
    val (key, name, phone) = editing.value
    if (key.isNotBlank()) {
        val current = contacts.value[key] ?: MsgContact()
        var whatsapp by remember(key) { mutableStateOf(current.whatsapp.ifBlank { phone }) }
        var email by remember(key) { mutableStateOf(current.email) }
        var optOut by remember(key) { mutableStateOf(current.optOut) }
        AlertDialog(
            onDismissRequest = { editing.value = Triple("", "", "") },
            title = { Text(name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(whatsapp, { whatsapp = it }, label = { Text("واتساب") }, singleLine = true)
                    OutlinedTextField(email, { email = it }, label = { Text("البريد") }, singleLine = true)
                    androidx.compose.foundation.layout.Row { Checkbox(optOut, { optOut = it }); Text("لا يرغب في الرسائل") }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val next = contacts.value + (key to MsgContact(whatsapp.trim(), email.trim(), optOut))
                    contacts.value = next
                    editing.value = Triple("", "", "")
                    scope.launch { saveContactsAndReport(graph, next, message) }
                }) { Text("حفظ") }
            },
            dismissButton = { TextButton(onClick = { editing.value = Triple("", "", "") }) { Text("إلغاء") } },
        )
    }
}

private suspend fun cancelQueuedMessage(
    graph: AppGraph,
    id: String,
    log: MutableState<List<JSONObject>>,
    queue: MutableState<List<JSONObject>>,
) {
    // A failed cancel request is swallowed, so the reload below always runs.
    runCatching { graph.apiClient.post("/api/v1/messaging/queue/$id/cancel", JSONObject()) }
    loadAutoMessagingLog(graph, log, queue)
}

/**
 * Every argument passes through by name, so the loader writes straight into these MutableState
 * holders and the screen recomposes from them.
 */
private suspend fun reloadAutoMessaging(
    loading: MutableState<Boolean>,
    graph: AppGraph,
    settings: MutableState<JSONObject>,
    rules: MutableState<List<MsgRule>>,
    contacts: MutableState<Map<String, MsgContact>>,
    message: MutableState<String?>,
    tenant: String,
    snapshot: MutableState<NativeErpSnapshot?>,
    log: MutableState<List<JSONObject>>,
    queue: MutableState<List<JSONObject>>,
) = loadAutoMessagingScreen(
    loading = loading,
    graph = graph,
    settings = settings,
    rules = rules,
    contacts = contacts,
    message = message,
    tenant = tenant,
    snapshot = snapshot,
    log = log,
    queue = queue,
)

private suspend fun saveContactsAndReport(
    graph: AppGraph,
    next: Map<String, MsgContact>,
    message: MutableState<String?>,
) {
    runCatching { AutoMessaging.saveContacts(graph, next) }
        .onSuccess {
            message.value = "حُفظت جهات الاتصال."
        }
        .onFailure {
            message.value = it.serverMessage()
        }
}

// "device" queues on the phone, "api"/"sender" queues on the server, anything else shares the first message by hand.
private suspend fun sendDueMessages(
    context:Context,tenant:String,company:String,list:List<DueMessage>,settings:androidx.compose.runtime.MutableState<JSONObject>,deviceQueue:androidx.compose.runtime.MutableState<List<JSONObject>>,message:androidx.compose.runtime.MutableState<String?>,graph:AppGraph,log:androidx.compose.runtime.MutableState<List<JSONObject>>,queue:androidx.compose.runtime.MutableState<List<JSONObject>>
){
    // The tenant, company and settings are remembered before enqueueing. The device queue state is
    // then reread from DeviceQueue, so the UI shows the whole stored queue and not only this
    // batch.
    if(settings.value.optString("mode","api")=="device"){DeviceQueue.remember(context,tenant,company,settings.value);val accepted=DeviceQueue.enqueue(context,list).first;deviceQueue.value=DeviceQueue.queue(context);message.value="أُضيفت $accepted رسالة إلى قائمة الجوال؛ اضغط «ابدأ الإرسال».";return}
    // The "key" field of each message is overwritten before the post. On success the accepted
    // count comes from the response body, and any failure is shown through serverMessage.
    if(settings.value.optString("mode","api") in setOf("api","sender")){val r=runCatching{val body=JSONObject().put("messages",JSONArray(list.map{it.toJson().put("key","")}));graph.apiClient.post("/api/v1/messaging/queue",body).body};if(r.isSuccess){val b=r.getOrNull() as JSONObject;message.value="أُضيفت ${b.optInt("accepted")} رسالة إلى قائمة الإرسال.";loadAutoMessagingLog(graph,log,queue)};r.exceptionOrNull()?.let{message.value=serverMessage(it)};return}
    // Only the first message is shared. An empty list shares nothing but still sets the notice.
    list.firstOrNull()?.let{share(context,settings.value,it)};message.value="المشاركة اليدوية ترسل رسالة واحدة في كل مرة؛ استخدم الإرسال التلقائي للرسائل الجماعية."
}

private suspend fun syncDeviceLogAndReload(
    graph: AppGraph,
    context: Context,
    log: MutableState<List<JSONObject>>,
    queue: MutableState<List<JSONObject>>,
) {
    // This call is not wrapped in runCatching, so if it throws, the reload below is skipped.
    DeviceQueue.syncLog(graph, context)
    loadAutoMessagingLog(graph, log, queue)
}

// Falls back to a plain share when the invoice file cannot be built or the app intent fails.
private suspend fun shareDueMessage(
    context: Context,
    message: DueMessage,
    graph: AppGraph,
    tenant: String,
    settings: MutableState<JSONObject>,
    company: String,
) {
    // Any exception while building the file becomes null and routes to the plain share below; the
    // sender label from settings wins over the company name unless it is blank.
    val attachedFile: File? = runCatching {
        InvoiceAttachment.file(
            context = context,
            graph = graph,
            tenant = tenant,
            company = settings.value.optString("senderLabel").ifBlank { company },
            invoiceNo = message.attach,
        )
    }.getOrNull()
    if (attachedFile != null) {
        runCatching {
            // The digits come from the recipient plus the configured country code, and the target
            // app defaults to com.whatsapp when settings leave it blank.
            context.startActivity(
                InvoiceAttachment.intent(
                    context = context,
                    file = attachedFile,
                    phone = waDigits(
                        message.to,
                        settings.value.optString("countryCode"),
                    ),
                    caption = message.body,
                    pkg = settings.value.optString("waApp").ifBlank { "com.whatsapp" },
                )
            )
        }.onFailure {
            share(context, settings.value, message)
        }
    } else {
        share(context, settings.value, message)
    }
}

/**
 * The ColumnScope receiver means this can only be placed inside a Column.
 */
@Composable
private fun ColumnScope.LogTabCardContent(q: JSONObject, onCancel: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.Schedule,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = toned(0xFF2563EB)
        )
        Spacer(modifier = Modifier.width(10.dp))

        // weight(1f) gives the text the leftover width, so the button stays at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(q.optString("name"), fontWeight = FontWeight.SemiBold, fontSize = 14.sp, maxLines = 1)
            // A blank ruleName falls back to a fixed label.
            val ruleName = q.optString("ruleName").ifBlank { "رسالة يدوية" }
            val toName = q.optString("to")
            // A blank or literal "null" error is treated as no error
            val errMsg = q.optString("lastError").let { if (it.isBlank() || it == "null") null else it }
            // Joins rule, recipient and any error with bullets, e.g. "R • X • timeout", capped at
            // two lines.
            Text(
                "$ruleName • $toName${if (errMsg != null) " • $errMsg" else ""}",
                color = purchaseMuted,
                fontSize = 11.5.sp,
                maxLines = 2
            )
        }

        // A missing id reaches onCancel as an empty string.
        TextButton(onClick = { onCancel(q.optString("id")) }) {
            Text("إلغاء", color = Color.Red, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}
