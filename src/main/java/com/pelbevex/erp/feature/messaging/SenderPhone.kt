/*
 * Shows a card with the sender phone's pairing and health status, with dialogs for inviting a
 * phone and opening its app page. SenderPhoneCard polls the server status endpoint every 15
 * seconds into one JSONObject state. Every label, warning and status colour is derived from that
 * object on each recomposition. The invite dialog and the app page are shown through boolean flags
 * owned by the card. Closing the invite dialog triggers an immediate reload, so a new pairing
 * appears without waiting for the next poll. SenderAppPage feeds the shared AppInstaller progress
 * and failure flows into AppPage under the install key "sender".
 *
 * Sends a delete to the messaging sender endpoint, then reloads the card's status state.
 *
 * Reloads the sender phone card by calling senderPhoneCardLoad with the same graph and status
 * state.
 *
 * Posts the phone to the sender-code endpoint, storing the response body in result or a server
 * error message in error, then clears busy.
 */
package com.pelbevex.erp.feature.messaging

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.ScheduleSend
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.apps.AppIconRender
import com.pelbevex.erp.feature.apps.AppInstaller
import com.pelbevex.erp.feature.apps.AppPage
import com.pelbevex.erp.feature.apps.InstallFailure
import com.pelbevex.erp.feature.apps.ServerApps
import com.pelbevex.erp.feature.apps.WhatsNewSection
import com.pelbevex.erp.feature.apps.openCompanyApp
import com.pelbevex.erp.feature.apps.rememberCompanyAppState
import com.pelbevex.erp.feature.apps.serverMessage
import com.pelbevex.erp.feature.common.ErpSheetDialog
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.getPurchaseMuted
import com.pelbevex.erp.feature.purchases.sharePurchaseText
import com.pelbevex.erp.ui.theme.toned
import java.time.Duration
import java.time.OffsetDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * بطاقة جوال الإرسال: تعرض حالته من الخادم (مرتبط، متصل، البطارية، المُرسَل
 * اليوم)، وتتيح دعوة جوال لربطه، وإلغاء ربطه، وفتح صفحة تطبيقه.
 */
@Composable
fun SenderPhoneCard(graph: AppGraph) {
    val scope = rememberCoroutineScope()
    // Holds the last status body that loaded successfully. It stays null until the first fetch
    // succeeds, and the UI treats null as "not paired".
    val status = remember { mutableStateOf<JSONObject?>(null) }
    var inviteOpen by remember { mutableStateOf(false) }
    var unpairOpen by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // صفحة تطبيق جوال الإرسال.
    var showAppPage by remember { mutableStateOf(false) }

    // Any failure, including network errors and exceptions while parsing the body, is swallowed.
    // The previous status therefore stays on screen instead of being cleared.
    suspend fun load() = senderPhoneCardLoad(graph, status)
    // Because the key is Unit, this loop starts once when the card enters composition. It is
    // cancelled only when the card leaves, which is the only thing that ends the otherwise endless
    // poll.
    LaunchedEffect(Unit) {
        // تحديث دوري لحالة الاتصال/البطارية (كل 15 ثانية).
        while (true) { load(); delay(15_000) }
    }

    val s = status.value
    // A missing status or a missing "paired" key both read as not paired, so the card shows the
    // unpaired text and the invite button label.
    val paired = s?.optBoolean("paired") ?: false
    // متصل = آخر اتصال خلال 5 دقائق.
    val lastSeen = s?.optString("lastSeen").orEmpty()
    // An empty or unparseable "lastSeen" gives null rather than throwing. toMinutes truncates, so
    // a last contact 4 min 59 s ago gives 4 and counts as online. A timestamp in the future gives
    // a negative number, which also counts as online.
    val minsAgo = runCatching { OffsetDateTime.parse(lastSeen) }.getOrNull()?.let {
        Duration.between(it, OffsetDateTime.now()).toMinutes()
    }
    val online = minsAgo != null && minsAgo < 5

    PurchaseCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(42.dp).clip(RoundedCornerShape(12.dp))
                    .background(toned(0xFF0F766E).copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Default.PhoneAndroid, null, tint = toned(0xFF0F766E)) }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (paired) (s?.optString("device").orEmpty().ifBlank { "جوال الإرسال" }) else "جوال الإرسال غير مرتبط",
                    fontWeight = FontWeight.Bold, fontSize = 15.sp,
                )
                // The offline branch reports minutes below 60 and whole hours otherwise. For
                // example, 135 minutes becomes 135 / 60 = 2 hours. A null minsAgo, meaning no
                // parseable lastSeen, shows the "never connected" text.
                Text(
                    if (!paired) "ثبّت «Pelbevex Sender» على جوال مخصص واربطه برمز."
                    else if (online) "متصل • ${(s?.optString("note").orEmpty()).ifBlank { "يعمل" }}"
                    else minsAgo?.let { m ->
                        if (m < 60) "آخر اتصال منذ $m دقيقة" else "آخر اتصال منذ ${m / 60} ساعة"
                    } ?: "لم يتصل بعد",
                    color = getPurchaseMuted(), fontSize = 12.sp,
                )
            }
            // The dot is green only when the phone is both paired and online. An unpaired phone, a
            // stale one and one with no status all get the other colour.
            Box(Modifier.size(10.dp).clip(CircleShape).background(
                toned(if (paired && online) 0xFF16A34A else 0xFFF59E0B)))
        }
        // Checking s != null as well as paired gives a smart cast to a non-null JSONObject, so the
        // block can call s.opt* without safe calls.
        if (paired && s != null) {
            Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                // -1 is the fallback when "battery" is absent or not a number, and any negative
                // value renders as a dash instead of a percentage.
                val bat = s.optInt("battery", -1)
                Text("البطارية ${if (bat >= 0) "$bat\u066a" else "—"}${if (s.optBoolean("charging")) " ⚡" else ""}", fontSize = 12.sp)
                Text("أُرسلت اليوم ${s.optInt("sentToday")}", fontSize = 12.sp)
                if (s.optBoolean("paused")) Text("متوقف مؤقتًا", color = toned(0xFFB45309), fontSize = 12.sp)
            }
        }
        // أسباب توقف الإرسال ونسخة التطبيق على الجوال.
        if (paired && s != null) {
            // The service and WhatsApp warnings fire only when their key is present and false. A
            // status from a phone that does not report these keys therefore shows no warning. The
            // WhatsApp warning also needs "whatsappBusiness" to be false.
            val warnings = buildList {
                if (s.has("service") && !s.optBoolean("service")) add("خدمة الإرسال غير مفعّلة على الجوال")
                if (s.optBoolean("secureLock")) add("الجوال مقفل برمز: فعّل «القفل الذكي» عليه ليبقى مفتوحًا للإرسال")
                if (s.has("whatsapp") && !s.optBoolean("whatsapp") && !s.optBoolean("whatsappBusiness")) add("واتساب غير مثبت على الجوال")
            }
            warnings.forEach { w -> Text("⚠ $w", color = toned(0xFFB42318), fontSize = 12.sp) }
            if (s.optBoolean("smartLock")) Text("«القفل الذكي» يبقي الجوال مفتوحًا للإرسال", color = toned(0xFF15803D), fontSize = 12.sp)
            s.optString("version").takeIf { it.isNotBlank() }?.let { v ->
                Text("نسخة التطبيق على الجوال $v", color = getPurchaseMuted(), fontSize = 11.5.sp)
            }
        }
        notice?.let { Text(it, color = toned(0xFF0F766E), fontSize = 12.5.sp) }

        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight 1f, so they split the row evenly whatever their label
            // lengths.
            OutlinedButton(onClick = { showAppPage = true }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                SenderAppLabel()
            }
            Button(onClick = { inviteOpen = true }, Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                Text(if (paired) "ربط جوال آخر" else "ربط جوال الإرسال")
            }
        }
        if (paired) {
            TextButton(onClick = { unpairOpen = true }) { UnpairButtonLabel() }
        }
    }

    // onDone both hides the dialog and reloads the status. This covers a cancel as well as a
    // finished invite, and the reload shows a newly paired device at once.
    if (inviteOpen) SenderInviteDialog(graph) { inviteOpen = false; scope.launch { senderPhoneCardReload(graph, status) } }
    if (unpairOpen) {
        AlertDialog(
            onDismissRequest = { unpairOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    unpairOpen = false
                    scope.launch {
                        notice = null
                        try { senderPhoneCardClear(graph, status) } catch (e: Throwable) { notice = e.serverMessage() }
                    }
                }) { UnpairConfirmLabel() }
            },
            dismissButton = { TextButton(onClick = { unpairOpen = false }) { UnpairCancelLabel() } },
            title = { UnpairTitle() },
            text = { UnpairText() },
        )
    }
    // The app page is a separate composable that covers the card's content. Its dismiss callback
    // only clears the flag.
    if (showAppPage) SenderAppPage(graph) { showAppPage = false }
}

/**
 * صفحة تطبيق Pelbevex Sender: تثبيته أو تحديثه من [ServerApps.SENDER] أو فتحه،
 * مع ما الجديد فيه.
 */
@Composable
fun SenderAppPage(graph: AppGraph, onDismiss: () -> Unit) {
    // The progress and failure maps are shared singletons keyed by install key. Reading them with
    // collectAsState recomposes this page whenever any install changes, not only this app's.
    val installs = AppInstaller.progress.collectAsState().value
    val failed = AppInstaller.failed.collectAsState().value
    val context = LocalContext.current
    val state = rememberCompanyAppState(
        graph, "sender", "Pelbevex Sender", "com.pelbevex.sender", "/api/v1/messaging/sender/app"
    )
    // The icon is built once per composition of the page. When it is null, a coloured rounded box
    // with a generic icon is drawn instead.
    val launcherIcon = remember { AppIconRender.senderLauncherIcon(context) }
    val installKey = "sender"
    AppPage(
        name = "Pelbevex Sender",
        icon = { s ->
            if (launcherIcon != null) Image(launcherIcon, null, Modifier.size(s))
            else Box(Modifier.size(s).clip(RoundedCornerShape(16.dp)).background(toned(0xFF0F766E)), Alignment.Center) { Icon(Icons.Default.ScheduleSend, null, Modifier.size(30.dp), tint = Color.White) }
        },
        progress = installs[installKey],
        statusLine = state.versionLine,
        description = "إرسال تذكيرات واتساب آلية من جوال مخصص، مجانًا ومع حماية للرقم.",
        primaryText = state.buttonText,
        onPrimary = remember(state, context, graph) { {
            // An up-to-date installed app is opened. If opening fails, it falls back to
            // installing. A missing app or one with an update pending always goes to the
            // installer.
            if (state.installed && !state.update) {
                // مثبّت بأحدث إصدار: فتح التطبيق، وإن تعذر الفتح فتثبيته.
                if (!openCompanyApp(context, "com.pelbevex.sender")) {
                    AppInstaller.start(context, graph, ServerApps.SENDER)
                }
            } else AppInstaller.start(context, graph, ServerApps.SENDER)
        } },
        onCancel = remember { { AppInstaller.cancel(installKey) } },
        onBack = onDismiss,
        statusHighlight = state.update,
        failure = if (installKey in failed && installs[installKey] == null) ({ InstallFailure(graph, installKey) }) else null,
        whatsNew = { WhatsNewSection(graph, installKey, state.update) },
        details = listOf(
            "يرسل تذكيرات العملاء والموردين آليًا من واتساب جوال مخصص للإرسال، بلا اشتراك ولا واتساب API.",
            "حماية الرقم: تهيئة تدريجية، ومهلة عشوائية بين الرسائل، واستراحات، وحد للساعة واليوم، وبلا تكرار للرقم نفسه.",
            "يُثبَّت على جوال الإرسال وحده، ويُربط برمز دعوة من «الرسائل التلقائية»، ويعمل عبر الإنترنت من أي شبكة.",
            "يحتاج إذن «تسهيل الاستخدام» للضغط على زر الإرسال، وتحديثاته من «التطبيقات».",
            "إن رفض Play Protect التثبيت من الملف، فالتثبيت من ويندوز عبر الكابل («تثبيت عبر USB» في الرسائل التلقائية).",
        ),
    )
}

/**
 * Each label is a tiny composable so the button and dialog slots can take it directly.
 */
@Composable private fun SenderAppLabel(): Unit = Text("تطبيق الإرسال")
@Composable private fun UnpairButtonLabel(): Unit = Text("إلغاء ربط هذا الجوال")
@Composable private fun UnpairConfirmLabel(): Unit = Text("إلغاء الربط")
@Composable private fun UnpairCancelLabel(): Unit = Text("تراجع")
@Composable private fun UnpairTitle(): Unit = Text("إلغاء ربط جوال الإرسال؟")
@Composable private fun UnpairText(): Unit = Text("سيتوقف الإرسال من هذا الجوال فورًا. يمكن ربط جوال آخر مكانه لاحقًا.")

@Composable
private fun SenderInviteDialog(graph: AppGraph, onDone: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var phone by remember { mutableStateOf("") }
    var sendWa by remember { mutableStateOf(true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var result by remember { mutableStateOf<JSONObject?>(null) }
    // Only digits count, so a leading "+" does not help reach the threshold. "+96650123" has 8
    // digits and passes, while "+9665012" has 7 and fails.
    val canSend = phone.count { it.isDigit() } >= 8

    // The caller sets busy before launching, which disables the create button until this resets
    // it. busy is cleared on every path, success, server error or exception, so the button always
    // becomes usable again.
    suspend fun invite() {
        error = null
        try {
            val r = graph.apiClient.post(
                "/api/v1/messaging/sender/invite",
                JSONObject().put("phone", if (canSend) phone else JSONObject.NULL).put("sendWhatsApp", sendWa && canSend),
            )
            // A successful body becomes result, which switches the dialog from the form to the
            // code view. An error answer throws, keeps the form and shows the server's message or
            // the fallback text.
            result = r.body
        } catch (e: Throwable) { error = e.message ?: "تعذر إنشاء رابط التثبيت" }
        busy = false
    }

    ErpSheetDialog(
        onDismissRequest = onDone,
        confirmButton = {
            if (result == null) TextButton(onClick = { busy = true; scope.launch { invite() } }, enabled = !busy) { CreateInviteLabel() }
            else TextButton(onClick = onDone) { DoneLabel() }
        },
        dismissButton = { if (result == null) TextButton(onClick = onDone) { CancelLabel() } },
        title = { Text(if (result == null) "دعوة جوال الإرسال" else "الدعوة جاهزة") },
    ) {
        val r = result
        if (r == null) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = phone,
                    onValueChange = { phone = it.filter { c -> c.isDigit() || c == '+' }.take(16) },
                    label = { PhoneFieldLabel() },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true, modifier = Modifier.fillMaxWidth(),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The shown check state is sendWa AND canSend, while sendWa keeps the user's
                    // own choice. If the number drops below 8 digits and then becomes valid again,
                    // the earlier choice comes back.
                    Checkbox(checked = sendWa && canSend, onCheckedChange = { sendWa = it }, enabled = canSend)
                    Text("إرسال الدعوة إليه بواتساب", fontSize = 13.sp)
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.5.sp) }
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "\u2066${r.optString("code")}\u2069",   // عزل LTR لمنع ترتيب الأرقام كالنص العربي
                    Modifier.fillMaxWidth(),
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 34.sp,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 6.sp,
                    textAlign = TextAlign.Center,
                )
                // When the response has no "hours" field, 72 is shown.
                Text(
                    "صالح ${r.optInt("hours", 72)} ساعة ولمرة واحدة",
                    color = toned(0xFF0F766E), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
                // "queued" in the response decides between saying the invite was added to the
                // automatic messages and asking the user to copy or share it.
                Text(
                    if (r.optBoolean("queued")) "أُضيفت الدعوة إلى «الرسائل التلقائية» لتُرسل بواتساب."
                    else "انسخ الدعوة أو شاركها إلى جوال الإرسال.",
                    color = getPurchaseMuted(), fontSize = 12.5.sp, textAlign = TextAlign.Center,
                )
                Text(r.optString("text"), fontSize = 12.5.sp)
                // The unreachable-address warning needs the key to be present, non-null and false.
                // An absent or JSON-null "sameServer" shows nothing.
                if (r.has("sameServer") && !r.isNull("sameServer") && !r.optBoolean("sameServer")) {
                    Text(
                        "⚠ العنوان العام ${r.optString("publicServer")} لا يصل إلى هذا الخادم، فلن يُقبل الرمز. شغّل «إعداد العنوان العام» على جهاز الخادم نفسه.",
                        color = MaterialTheme.colorScheme.error, fontSize = 12.sp, textAlign = TextAlign.Center,
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Copies the same "text" field shown above to the system clipboard as plain
                    // text.
                    OutlinedButton(
                        onClick = {
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            cm.setPrimaryClip(ClipData.newPlainText("دعوة جوال الإرسال", r.optString("text")))
                        },
                        Modifier.weight(1f),
                    ) { CopyLabel() }
                    // Hands the same text to sharePurchaseText under the invite title, so the
                    // share and copy actions always carry identical content.
                    Button(
                        onClick = { sharePurchaseText(context, "دعوة جوال الإرسال", r.optString("text")) },
                        Modifier.weight(1f),
                    ) { ShareLabel() }
                }
            }
        }
    }
}

@Composable private fun CreateInviteLabel(): Unit = Text("إنشاء رابط التثبيت")
@Composable private fun DoneLabel(): Unit = Text("تم")
@Composable private fun CancelLabel(): Unit = Text("إلغاء")
@Composable private fun PhoneFieldLabel(): Unit = Text("رقم جوال الإرسال (للدعوة بواتساب)")
@Composable private fun CopyLabel(): Unit = Text("نسخ")
@Composable private fun ShareLabel(): Unit = Text("مشاركة")

/**
 * Any failure, including network errors and exceptions while parsing the body, is swallowed. The
 * previous status therefore stays on screen instead of being cleared.
 */
private suspend fun senderPhoneCardLoad(graph: AppGraph, status: MutableState<JSONObject?>) {
    try { status.value = graph.apiClient.get("/api/v1/messaging/sender/status").body } catch (_: Throwable) {}
}

private suspend fun senderPhoneCardClear(
    graph: AppGraph,
    status: androidx.compose.runtime.MutableState<JSONObject?>,
) {
    // Delete errors are passed on to the caller, and the reload still runs.
    try { graph.apiClient.delete("/api/v1/messaging/sender") } finally {
        senderPhoneCardLoad(graph, status)
    }
}

private suspend fun senderPhoneCardReload(
    graph: AppGraph,
    status: androidx.compose.runtime.MutableState<JSONObject?>,
) {
    senderPhoneCardLoad(graph, status)
}

private suspend fun sendInviteCode(
    graph: AppGraph,
    canSend: Boolean,
    phone: androidx.compose.runtime.MutableState<String>,
    whatsapp: androidx.compose.runtime.MutableState<Boolean>,
    result: androidx.compose.runtime.MutableState<JSONObject?>,
    error: androidx.compose.runtime.MutableState<String>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
) {
    runCatching {
        // WhatsApp delivery is requested only when the toggle is on and canSend is true.
        graph.apiClient.post(
            "/api/v1/messaging/sender/code",
            JSONObject().put("phone", phone.value).put("sendWhatsapp", whatsapp.value && canSend),
        ).body
    }.onSuccess { result.value = it }
        .onFailure { error.value = it.serverMessage() }
    // Runs after success or failure, so busy always resets.
    busy.value = false
}
