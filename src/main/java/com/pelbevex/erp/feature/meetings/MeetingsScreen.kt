/*
 * The meetings screen: start an audio or video room, join one by its code, see the company's live
 * rooms (join, copy or share the code, end a room) and the scheduled meeting plans (start or join,
 * edit, share), filtered by when they fall. Rooms are created, joined, listed and ended through
 * MeetingsRepository; plans are kept in the synced snapshot and saved with saveMeetingPlan. An
 * open room is shown in a WebView that loads MeetingRoomPage with the session's configuration and
 * reports back through RoomBridge. The action key ("audio", "video", "schedule") that a route
 * carries starts a room or opens a new plan once, when the screen opens.
 *
 * Wraps copyMeetingCode in a click handler bound to one room's meeting code.
 *
 * Ends a hosted meeting room on the server when the rules allow, then reloads the live room list
 * into the shared liveRooms and liveError state.
 *
 * Ends a room on the server, reports the outcome in message, then reloads the live room list.
 *
 * Builds a click handler that joins an existing live room. It passes that room's code and
 * audio-only flag to joinWithCode along with the screen's shared busy, message, session and lobby
 * state.
 *
 * Reads the meeting server host from the repository into serverHost state.
 *
 * Returns a handler that passes the plan row to sharePlan.
 *
 * Returns a click handler that shares a room's meeting code together with its title.
 *
 * Builds the click handler for a meeting plan row. A plan in the Live state is joined by its
 * meeting code, and any other state starts the meeting from the plan. Both paths share the
 * screen's busy, message, session and lobby state, so one handler feeds either flow.
 *
 * Returns a handler that stores the given plan row in editPlan.
 *
 * Returns a handler that only records the room in endingRoom, and nothing is ended here.
 *
 * Meeting plan states, each paired with an Arabic display title.
 *
 * Meeting list filter choices, each carrying an Arabic display title.
 *
 * Page script calls emit with a string payload, which is then passed to a Kotlin callback.
 *
 * Chat entry with a sender name, message text and an own-message flag.
 *
 * Snapshot of one participant, with audio, video, raised-hand and self flags keyed by id.
 *
 * Immutable chat message; own marks whether the local user sent it.
 */
package com.pelbevex.erp.feature.meetings

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.PelbevexLiveMeeting
import com.pelbevex.erp.data.PelbevexMeetingSession
import com.pelbevex.erp.data.model.AuthUser
import com.pelbevex.erp.data.model.MeetingPlan
import com.pelbevex.erp.feature.purchases.PurchaseCard
import com.pelbevex.erp.feature.purchases.PurchasePageBar
import com.pelbevex.erp.feature.purchases.purchaseInk
import com.pelbevex.erp.feature.purchases.purchaseMuted
import com.pelbevex.erp.feature.purchases.purchasePage
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Reloads the live rooms; a failure keeps the list and shows its message. */
private suspend fun refreshLive(graph: AppGraph, liveRooms: MutableState<List<PelbevexLiveMeeting>>, liveError: MutableState<String?>) {
    runCatching { graph.meetingsRepository.liveRooms() }
        .onSuccess { liveRooms.value = it; liveError.value = null }
        .onFailure { liveError.value = it.message ?: "تعذر تحميل الاجتماعات المباشرة." }
}

/** Puts the meeting code on the clipboard. */
private fun copyMeetingCode(context: Context, code: String) {
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("meeting", code))
}

/** Shares the meeting code (and its title) through the system share sheet. */
private fun shareMeetingCode(context: Context, code: String, title: String) {
    val text = "انضم إلى «$title» في PELBEVEX برمز الاجتماع: $code"
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "مشاركة الاجتماع").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Shares a plan's title, time, duration and code. */
private fun sharePlan(context: Context, plan: MeetingPlan) {
    val text = buildString {
        append("اجتماع: ${plan.title}\nالموعد: ${plan.scheduledAt.replace('T', ' ').take(16)}\nالمدة: ${plan.durationMinutes} دقيقة")
        if (plan.organizer.isNotBlank()) append("\nالمنظم: ${plan.organizer}")
        if (plan.meetingCode.isNotBlank()) append("\nرمز الاجتماع: ${plan.meetingCode}")
    }
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "مشاركة الاجتماع").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** Joins the room with [code] and opens it through the lobby; a failure shows its message. */
private fun joinWithCode(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    graph: AppGraph,
    displayName: String,
    sessionAudioOnly: MutableState<Boolean>,
    showLobby: MutableState<Boolean>,
    activeSession: MutableState<PelbevexMeetingSession?>,
    meetingCode: MutableState<String>,
    code: String,
    audioOnly: Boolean = false,
) {
    busy.value = true
    scope.launch {
        runCatching { graph.meetingsRepository.joinRoom(code, displayName) }
            .onSuccess {
                meetingCode.value = ""
                sessionAudioOnly.value = audioOnly
                showLobby.value = true
                activeSession.value = it
                message.value = null
            }
            .onFailure { message.value = it.message ?: "تعذر الانضمام إلى الاجتماع." }
        busy.value = false
    }
}

/**
 * Creates a room (named after [plan] when one is given), remembers it as hosted here and opens it.
 * A started plan is saved with the room's code so others can join it from the plan.
 */
private fun startMeeting(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    displayName: String,
    message: MutableState<String?>,
    graph: AppGraph,
    hostedMeetingCodes: SnapshotStateList<String>,
    cachedCompanyId: String,
    plans: MutableState<List<MeetingPlan>>,
    sessionAudioOnly: MutableState<Boolean>,
    showLobby: MutableState<Boolean>,
    activeSession: MutableState<PelbevexMeetingSession?>,
    plan: MeetingPlan? = null,
    audioOnly: Boolean = false,
) {
    busy.value = true
    scope.launch {
        runCatching {
            graph.meetingsRepository.createRoom(plan?.title ?: "اجتماع ${displayName.ifBlank { "PELBEVEX" }}", displayName, plan?.durationMinutes?.plus(30) ?: 180, audioOnly, plan?.meetingNo.orEmpty())
        }.onSuccess { session ->
            hostedMeetingCodes.add(session.meetingCode)
            var saveError: String? = null
            if (plan != null && cachedCompanyId.isNotBlank()) {
                val started = plan.copy(meetingCode = session.meetingCode, status = "مباشر")
                plans.value = plans.value.map { if (it.meetingNo == plan.meetingNo) started else it }
                runCatching { graph.nativeSyncRepository.saveMeetingPlan(cachedCompanyId, started) }
                    .onFailure { saveError = it.message ?: "تعذر حفظ الاجتماع." }
            }
            sessionAudioOnly.value = audioOnly
            showLobby.value = true
            activeSession.value = session
            message.value = saveError
        }.onFailure { message.value = it.message ?: "تعذر بدء الاجتماع." }
        busy.value = false
    }
}

/** A plan's state: live when its room is open, now while within its time, ended after it. */
private fun planState(plan: MeetingPlan, live: List<PelbevexLiveMeeting>, now: LocalDateTime = LocalDateTime.now()): PlanState {
    if (plan.meetingCode.isNotBlank() && live.any { it.meetingCode == plan.meetingCode }) return PlanState.Live
    val start = planStart(plan) ?: return PlanState.Scheduled
    return when {
        now.isBefore(start) -> PlanState.Scheduled
        now.isBefore(start.plusMinutes(plan.durationMinutes.toLong())) -> PlanState.Now
        else -> PlanState.Ended
    }
}

/** ScheduledAt as local time; an offset or instant form is converted, other text gives null. */
private fun planStart(plan: MeetingPlan): LocalDateTime? =
    runCatching { OffsetDateTime.parse(plan.scheduledAt).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(plan.scheduledAt) }.getOrNull()

private fun matches(filter: MeetingFilter, plan: MeetingPlan, state: PlanState): Boolean {
    val day = planStart(plan)?.toLocalDate()
    return when (filter) {
        MeetingFilter.Upcoming -> state != PlanState.Ended
        MeetingFilter.Today -> day == java.time.LocalDate.now()
        MeetingFilter.Past -> state == PlanState.Ended
        MeetingFilter.All -> true
    }
}

@Composable
fun MeetingsScreen(graph: AppGraph, user: AuthUser?, onBack: () -> Unit, action: String? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val tenant = user?.tenantId.orEmpty()
    val displayName = user?.fullName.orEmpty()
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val liveRooms = remember { mutableStateOf<List<PelbevexLiveMeeting>>(emptyList()) }
    val liveError = remember { mutableStateOf<String?>(null) }
    val activeSession = remember { mutableStateOf<PelbevexMeetingSession?>(null) }
    val sessionAudioOnly = remember { mutableStateOf(false) }
    val showLobby = remember { mutableStateOf(false) }
    val meetingCode = remember { mutableStateOf("") }
    val hostedMeetingCodes = remember { mutableStateListOf<String>() }
    val plans = remember { mutableStateOf(graph.nativeSyncRepository.peekSnapshot(tenant)?.meetingPlans.orEmpty()) }
    val editPlan = remember { mutableStateOf<MeetingPlan?>(null) }
    val endingRoom = remember { mutableStateOf<PelbevexLiveMeeting?>(null) }
    var filter by remember { mutableStateOf(MeetingFilter.Upcoming) }
    LaunchedEffect(tenant) {
        refreshLive(graph, liveRooms, liveError)
        if (tenant.isNotBlank()) plans.value = graph.nativeSyncRepository.cachedSnapshot(tenant).meetingPlans
    }
    LaunchedEffect(action) {
        when (action) {
            "audio", "video" -> startMeeting(scope, busy, displayName, message, graph, hostedMeetingCodes, tenant, plans, sessionAudioOnly, showLobby, activeSession, audioOnly = action == "audio")
            "schedule" -> editPlan.value = newPlan(displayName)
        }
    }

    val session = activeSession.value
    if (session != null) {
        MeetingRoom(session, displayName, sessionAudioOnly.value, showLobby.value) { peers ->
            activeSession.value = null
            scope.launch { endHostedRoomAndRefresh(session.meetingCode in hostedMeetingCodes, false, peers, graph, session, liveRooms, liveError) }
        }
        return
    }

    Scaffold(containerColor = purchasePage, topBar = { PurchasePageBar("الاجتماعات", onBack) }) { pad ->
        LazyColumn(Modifier.fillMaxSize().padding(pad), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            message.value?.let { m -> item("message") { Text(m, color = purchaseInk) } }
            item("start") {
                PurchaseCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(enabled = !busy.value, onClick = { startMeeting(scope, busy, displayName, message, graph, hostedMeetingCodes, tenant, plans, sessionAudioOnly, showLobby, activeSession, audioOnly = false) }) { Text("اجتماع فيديو") }
                        OutlinedButton(enabled = !busy.value, onClick = { startMeeting(scope, busy, displayName, message, graph, hostedMeetingCodes, tenant, plans, sessionAudioOnly, showLobby, activeSession, audioOnly = true) }) { Text("اجتماع صوتي") }
                    }
                    OutlinedTextField(meetingCode.value, { meetingCode.value = it }, Modifier.fillMaxWidth(), label = { Text("رمز الاجتماع") }, singleLine = true)
                    Button(enabled = !busy.value && meetingCode.value.isNotBlank(), onClick = {
                        joinWithCode(scope, busy, message, graph, displayName, sessionAudioOnly, showLobby, activeSession, meetingCode, meetingCode.value)
                    }) { Text("انضمام") }
                }
            }
            item("liveTitle") { Text("مباشر الآن", color = purchaseInk, fontWeight = FontWeight.Bold) }
            liveError.value?.let { e -> item("liveError") { Text(e, color = purchaseMuted) } }
            if (liveRooms.value.isEmpty()) item("noLive") { Text("لا توجد اجتماعات مباشرة.", color = purchaseMuted) }
            items(liveRooms.value, key = { "r:" + it.meetingCode }) { room ->
                PurchaseCard {
                    Text(room.title, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    Text("${room.meetingCode} • ${room.participants} مشارك • ${room.createdByName}", color = purchaseMuted, fontSize = 12.sp)
                    Row {
                        TextButton(onClick = joinRoomAction(scope, room, busy, message, graph, displayName, sessionAudioOnly, showLobby, activeSession, meetingCode)) { Text("انضمام") }
                        TextButton(onClick = copyRoomCodeAction(context, room)) { Text("نسخ الرمز") }
                        TextButton(onClick = shareRoomCodeAction(context, room)) { Text("مشاركة") }
                        if (room.isMine) TextButton(onClick = endRoomAction(room, endingRoom)) { Text("إنهاء") }
                    }
                }
            }
            item("plansTitle") {
                Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    Text("الاجتماعات المجدولة", Modifier.weight(1f), color = purchaseInk, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { editPlan.value = newPlan(displayName) }) { Text("جدولة") }
                }
            }
            item("filters") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MeetingFilter.entries.forEach { f -> FilterChip(filter == f, { filter = f }, label = { Text(f.title) }) }
                }
            }
            val shown = plans.value.map { it to planState(it, liveRooms.value) }.filter { (p, s) -> matches(filter, p, s) }
            if (shown.isEmpty()) item("noPlans") { Text("لا توجد اجتماعات في هذا العرض.", color = purchaseMuted) }
            items(shown, key = { "p:" + it.first.meetingNo }) { (row, state) ->
                PurchaseCard(onClick = editPlanAction(row, editPlan)) {
                    Text(row.title, color = purchaseInk, fontWeight = FontWeight.SemiBold)
                    Text("${row.scheduledAt.replace('T', ' ').take(16)} • ${row.durationMinutes} دقيقة • ${state.title}", color = purchaseMuted, fontSize = 12.sp)
                    Row {
                        if (state != PlanState.Ended) TextButton(onClick = startOrJoinPlanAction(state, scope, row, busy, message, graph, displayName, sessionAudioOnly, showLobby, activeSession, meetingCode, hostedMeetingCodes, tenant, plans)) {
                            Text(if (state == PlanState.Live) "انضمام" else "بدء")
                        }
                        TextButton(onClick = sharePlanAction(context, row)) { Text("مشاركة") }
                    }
                }
            }
        }
    }

    editPlan.value?.let { plan ->
        PlanEditor(plan, onDismiss = { editPlan.value = null }) { saved ->
            editPlan.value = null
            plans.value = listOf(saved) + plans.value.filterNot { it.meetingNo == saved.meetingNo }
            if (tenant.isNotBlank()) scope.launch {
                runCatching { graph.nativeSyncRepository.saveMeetingPlan(tenant, saved) }
                    .onSuccess { plans.value = it.meetingPlans; message.value = "حُفظ الاجتماع." }
                    .onFailure { message.value = it.message }
            }
        }
    }
    endingRoom.value?.let { room ->
        AlertDialog(
            onDismissRequest = { endingRoom.value = null },
            title = { Text("إنهاء الاجتماع") },
            text = { Text("سيُنهى «${room.title}» لجميع المشاركين.") },
            confirmButton = { TextButton(onClick = { endingRoom.value = null; scope.launch { endRoomAndNotify(graph, room, message, liveRooms, liveError) } }) { Text("إنهاء") } },
            dismissButton = { TextButton(onClick = { endingRoom.value = null }) { Text("إلغاء") } },
        )
    }
}

private fun newPlan(organizer: String) = MeetingPlan(
    meetingNo = "MTG-" + UUID.randomUUID().toString().take(8).uppercase(),
    title = "",
    scheduledAt = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0).toString(),
    durationMinutes = 60,
    organizer = organizer,
    notes = "",
    status = "مجدول",
)

/** Title, time, duration and notes of a plan; a blank title or a bad time cannot be saved. */
@Composable
private fun PlanEditor(plan: MeetingPlan, onDismiss: () -> Unit, onSave: (MeetingPlan) -> Unit) {
    var title by remember(plan.meetingNo) { mutableStateOf(plan.title) }
    var at by remember(plan.meetingNo) { mutableStateOf(plan.scheduledAt.take(16)) }
    var minutes by remember(plan.meetingNo) { mutableStateOf(plan.durationMinutes.toString()) }
    var notes by remember(plan.meetingNo) { mutableStateOf(plan.notes) }
    val time = runCatching { LocalDateTime.parse(at.trim()) }.getOrNull()
    val duration = minutes.trim().toIntOrNull()?.takeIf { it in 5..1440 }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (plan.title.isBlank()) "جدولة اجتماع" else "تعديل الاجتماع") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(title, { title = it }, label = { Text("العنوان") }, singleLine = true)
                OutlinedTextField(at, { at = it }, label = { Text("الموعد yyyy-MM-ddTHH:mm") }, singleLine = true, isError = time == null)
                OutlinedTextField(minutes, { minutes = it }, label = { Text("المدة بالدقائق") }, singleLine = true, isError = duration == null)
                OutlinedTextField(notes, { notes = it }, label = { Text("ملاحظات") }, minLines = 2)
            }
        },
        confirmButton = {
            TextButton(enabled = title.isNotBlank() && time != null && duration != null, onClick = {
                onSave(plan.copy(title = title.trim(), scheduledAt = time.toString(), durationMinutes = duration ?: 60, notes = notes.trim()))
            }) { Text("حفظ") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("إلغاء") } },
    )
}

/**
 * The room page in a WebView: the session's configuration is handed in as base64 JSON, page
 * events arrive through RoomBridge, and leaving (or the page reporting the end) calls [onLeave]
 * with the last peer count.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun MeetingRoom(session: PelbevexMeetingSession, displayName: String, audioOnly: Boolean, lobby: Boolean, onLeave: (Int) -> Unit) {
    val context = LocalContext.current
    val view = LocalView.current
    val webView = remember { mutableStateOf<WebView?>(null) }
    var status by remember { mutableStateOf("") }
    var peers by remember { mutableStateOf(1) }
    val cfg = remember(session.meetingCode) {
        JSONObject()
            .put("meetingCode", session.meetingCode).put("roomId", session.roomId).put("joinToken", session.joinToken)
            .put("title", session.title).put("participantId", UUID.randomUUID().toString()).put("participantName", displayName.ifBlank { "مستخدم PELBEVEX" })
            .put("audio", true).put("video", !audioOnly).put("audioOnly", audioOnly).put("lobby", lobby)
            .put("wsBase", (if (session.apiBaseUrl.startsWith("http://", true)) "ws://" else "wss://") + session.websocketBaseUrl)
            .put("wsPath", session.signalingPath)
            .put("ice", runCatching { JSONArray(session.iceServersJson) }.getOrElse { JSONArray() })
    }
    DisposableEffect(session.meetingCode) {
        view.keepScreenOn = true
        WebViewDisposable(view, webView)
    }
    Scaffold(containerColor = Color(0xFF111315), topBar = { PurchasePageBar(session.title, { onLeave(peers) }) }) { pad ->
        Column(Modifier.fillMaxSize().padding(pad)) {
            if (status.isNotBlank()) Text(status, Modifier.padding(8.dp), color = Color.White, fontSize = 12.sp)
            AndroidView(modifier = Modifier.weight(1f).fillMaxWidth(), factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.mediaPlaybackRequiresUserGesture = false
                    webViewClient = BlockingWebViewClient()
                    webChromeClient = PermissionChromeClient(context)
                    addJavascriptInterface(RoomBridge { payload ->
                        val event = runCatching { JSONObject(payload) }.getOrNull() ?: return@RoomBridge
                        when (event.optString("type")) {
                            "status" -> status = event.optString("text")
                            "peers" -> peers = event.optInt("count", peers)
                            "error" -> status = event.optString("text", event.optString("message"))
                            "ended" -> onLeave(peers)
                        }
                    }, "PELBEVEXBridge")
                    val encoded = Base64.encodeToString(cfg.toString().toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                    loadDataWithBaseURL("https://meet.local/", MeetingRoomPage.replace("__CFG__", encoded), "text/html", "utf-8", null)
                    webView.value = this
                }
            })
        }
    }
}

private fun copyRoomCodeAction(context: Context, room: PelbevexLiveMeeting): () -> Unit = {
    copyMeetingCode(context, room.meetingCode)
}

private suspend fun endHostedRoomAndRefresh(
    hosted: Boolean,
    endForAll: Boolean,
    peerCount: Int,
    graph: AppGraph,
    session: PelbevexMeetingSession,
    liveRooms: MutableState<List<PelbevexLiveMeeting>>,
    liveError: MutableState<String?>,
) {
    // The room is closed on the server only by its host, and only when ending for everyone or nobody else is left.
    if (hosted && (endForAll || peerCount <= 1)) {
        // runCatching discards any failure from endRoom, so the refresh below still runs. For
        // example, a host alone with peerCount 1 closes the room, but with 3 peers and no
        // endForAll it stays open.
        runCatching { graph.meetingsRepository.endRoom(session.meetingCode) }
    }
    refreshLive(graph, liveRooms, liveError)
}

private suspend fun endRoomAndNotify(
    graph: AppGraph,
    room: PelbevexLiveMeeting,
    message: MutableState<String?>,
    liveRooms: MutableState<List<PelbevexLiveMeeting>>,
    liveError: MutableState<String?>,
) {
    // On failure the exception's own message is shown, and it may be null. The refresh below runs
    // either way.
    runCatching { graph.meetingsRepository.endRoom(room.meetingCode) }
        .onSuccess { message.value = "انتهى «${room.title}»." }
        .onFailure { message.value = it.message }
    refreshLive(graph, liveRooms, liveError)
}

/**
 * Nothing runs until the returned lambda is invoked, and each invocation calls joinWithCode again.
 */
private fun joinRoomAction(
    scope: CoroutineScope,
    room: PelbevexLiveMeeting,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    graph: AppGraph,
    displayName: String,
    sessionAudioOnly: MutableState<Boolean>,
    showLobby: MutableState<Boolean>,
    activeSession: MutableState<PelbevexMeetingSession?>,
    meetingCode: MutableState<String>,
): () -> Unit = {
    joinWithCode(
        scope,
        busy,
        message,
        graph,
        displayName,
        sessionAudioOnly,
        showLobby,
        activeSession,
        meetingCode,
        room.meetingCode,
        room.audioOnly,
    )
}

private suspend fun loadServerHost(graph: AppGraph, serverHost: MutableState<String>) {
    serverHost.value = graph.meetingsRepository.serverHost()
}

private fun sharePlanAction(context: Context, row: MeetingPlan): () -> Unit = { sharePlan(context, row) }

private fun shareRoomCodeAction(context: Context, room: PelbevexLiveMeeting): () -> Unit = {
    shareMeetingCode(context, room.meetingCode, room.title)
}

private fun startOrJoinPlanAction(
    state: PlanState,
    scope: CoroutineScope,
    row: MeetingPlan,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    graph: AppGraph,
    displayName: String,
    sessionAudioOnly: MutableState<Boolean>,
    showLobby: MutableState<Boolean>,
    activeSession: MutableState<PelbevexMeetingSession?>,
    meetingCode: MutableState<String>,
    hostedMeetingCodes: SnapshotStateList<String>,
    cachedCompanyId: String,
    plans: MutableState<List<MeetingPlan>>,
): () -> Unit = {
    if (state == PlanState.Live) {
        joinWithCode(
            scope,
            busy,
            message,
            graph,
            displayName,
            sessionAudioOnly,
            showLobby,
            activeSession,
            meetingCode,
            row.meetingCode,
        )
    } else {
        // Starting always asks for a full meeting with audioOnly false. It also passes
        // hostedMeetingCodes, the company id and plans, which the join path does not use.
        startMeeting(
            scope,
            busy,
            displayName,
            message,
            graph,
            hostedMeetingCodes,
            cachedCompanyId,
            plans,
            sessionAudioOnly,
            showLobby,
            activeSession,
            plan = row,
            audioOnly = false,
        )
    }
}

private fun editPlanAction(row: MeetingPlan, editPlan: MutableState<MeetingPlan?>): () -> Unit = { editPlan.value = row }

private fun endRoomAction(room: PelbevexLiveMeeting, endingRoom: MutableState<PelbevexLiveMeeting?>): () -> Unit = {
    endingRoom.value = room
}

private enum class PlanState(val title: String) { Live("مباشر الآن"), Now("في موعده الآن"), Scheduled("مجدول"), Ended("انتهى") }

private enum class MeetingFilter(val title: String) {
    Upcoming("القادمة"),
    Today("اليوم"),
    Past("السابقة"),
    All("الكل")
}

/** JS→Android bridge. Events arrive on the WebView thread, so hop to main. */
private class RoomBridge(private val onEvent: (String) -> Unit) {
    /**
     * Handler bound to the main looper, so posted payloads run in posting order on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Returns at once; onEvent runs later on the main thread.
     */
    @JavascriptInterface fun emit(payload: String) { main.post { onEvent(payload) } }
}

private data class RoomChat(val sender: String, val text: String, val own: Boolean)

private data class RoomPerson(val id: String, val name: String, val audio: Boolean, val video: Boolean, val hand: Boolean, val self: Boolean)

private data class MeetingChatLine(
    val sender: String,
    val text: String,
    val own: Boolean,
)
