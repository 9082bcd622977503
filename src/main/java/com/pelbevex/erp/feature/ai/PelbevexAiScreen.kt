/*
 * Builds the full-screen AI chat in Compose. On entry it fetches the model list from the server,
 * keeping only the two allowed ids, and settles on a selected model. Screen state, the preferences
 * store and the shared chat session are handed to pelbevexAiScreenSend, pelbevexAiScreenHandleBack and
 * pelbevexAiScreenContent, so all three work on the same objects. Spoken input goes through the same
 * send path as typed text, and the whole UI is drawn right-to-left.
 */
package com.pelbevex.erp.feature.ai

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.AuthUser
import kotlinx.coroutines.delay
import org.json.JSONArray
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.DrawerState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import com.pelbevex.erp.feature.voice.RealtimeVoicePanel
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.foundation.horizontalScroll
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.AssistChip
import com.pelbevex.storefront.ui.AiRichText
import com.pelbevex.storefront.ui.AiThinking
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import com.pelbevex.erp.feature.modules.sectionGroups
import com.pelbevex.storefront.ui.AiWand
import org.json.JSONObject
import java.util.Locale
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.content.ActivityNotFoundException
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.runtime.State
import com.pelbevex.erp.data.SettingsRepository
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.material.icons.filled.Build

internal val AiInk = Color(0xFF1F1F1F)
internal val AiMuted = Color(0xFF5F6368)
internal val AiAccent = Color(0xFF4338CA)
internal val AiTeal = Color(0xFF0F766E)
internal val AiField = Color(0xFFF0F2F7)

/**
 * Each pair maps a stored level key to its display label; the "medium" default read from
 * preferences must match one of these keys.
 */
private val ThinkingLevels = listOf(
    "low" to "منخفض · سريع",
    "medium" to "متوسط · متوازن",
    "high" to "مرتفع · أدق",
)

// أحرف من أبجديات أخرى (سيريلية، يابانية، صينية، كورية، تايلاندية، عبرية).
internal val ForeignScript = Regex("[\\u0400-\\u052F\\u2DE0-\\u2DFF\\uA640-\\uA69F\\u3040-\\u30FF\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uAC00-\\uD7AF\\u0E00-\\u0E7F\\u0590-\\u05FF]")


// ───────────── الشاشة الكاملة ─────────────

/**
 * شاشة الذكاء الاصطناعي الكاملة.
 */
@Composable
fun PelbevexAiScreen(
    graph: AppGraph,
    user: AuthUser?,
    onBack: () -> Unit,
    onNavigate: (String) -> Unit,
    rootMode: Boolean,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // One preferences file holds the model, level and agent choices and is also handed to the
    // session and helpers, so they all read and write the same store.
    val prefs = remember { ctx.getSharedPreferences("pelbevex_ai_home", Context.MODE_PRIVATE) }
    // This local catalogue stays in place when the server call fails or returns none of the
    // allowed ids.
    val models = remember {
        mutableStateOf(
            listOf(
                AiModelOption("sbi-2.5", "Sbi 2.5", "المحادثة اليومية والأعمال"),
                AiModelOption("coder-lite", "Coder Lite", "البرمجة والمحادثة التقنية"),
            ),
        )
    }
    // An empty string means no model chosen yet; the effect below always replaces it.
    val modelId = remember { mutableStateOf(prefs.getString("model", "") ?: "") }
    val level = remember { mutableStateOf(prefs.getString("level", "medium") ?: "medium") }
    val plusMenu = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf("") }
    val webSearch = remember { mutableStateOf(false) }
    val voiceOpen = remember { mutableStateOf(false) }
    val agentMode = remember { mutableStateOf(prefs.getBoolean("agent", true)) }
    // Keyed on ctx, so a new context rebuilds the engine, which is built from the application
    // context.
    val web = remember(ctx) { PelbevexWebResearchEngine(ctx.applicationContext) }
    val notice = remember { mutableStateOf<String?>(null) }

    // The session is created once per composition; its lines and conversations are passed to every
    // helper rather than copied.
    val session = remember { AiChatSession.attach(prefs) }
    val lines = session.lines
    val conversations = session.conversations
    val drawerState = androidx.compose.material3.rememberDrawerState(
        androidx.compose.material3.DrawerValue.Closed
    )
    val listState = rememberLazyListState()
    val mainHandler = remember { Handler(Looper.getMainLooper()) }

    // جلب النماذج من السيرفر مع الإبقاء الدائم على كتالوج النموذجين المصرّح بهما.
    LaunchedEffect(Unit) {
        // runCatching swallows network and parse failures, leaving the local catalogue in use.
        runCatching { graph.apiClient.get(path = "/api/v1/ai/models").body }
            .onSuccess { body ->
                val arr = body.optJSONArray("models") ?: JSONArray()
                // For example, server ids [sbi-2.5, x, coder-lite] keep two entries, and an entry
                // with a blank name shows its id instead.
                val fromServer = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
                    .filter { it.optString("id") == "sbi-2.5" || it.optString("id") == "coder-lite" }
                    .map { AiModelOption(it.optString("id"), it.optString("name").ifBlank { it.optString("id") }, it.optString("note")) }
                    .filter { it.id.isNotBlank() }
                if (fromServer.isNotEmpty()) {
                    models.value = fromServer
                    // A stored id is kept only if the server still offers it. If stored
                    // "coder-lite" is absent and defaultModel is "sbi-2.5", the result is sbi-2.5;
                    // an unknown default falls back to the first entry.
                    if (modelId.value.isBlank() || fromServer.none { it.id == modelId.value }) {
                        val def = body.optString("defaultModel")
                        modelId.value = fromServer.firstOrNull { it.id == def }?.id ?: fromServer.first().id
                    }
                }
            }
        // Runs whatever the fetch outcome, and models is never empty, so modelId always ends
        // non-blank.
        if (modelId.value.isBlank()) modelId.value = models.value.first().id
    }

    // لغة الكلام + مُشغّل مُعرِّف الكلام.
    val speechLang = graph.settings.voiceLanguageFlow.collectAsState(initial = "اكتشاف تلقائي")
    val voiceLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Takes the top recognition result; missing data yields an empty string, which is
            // ignored.
            val spoken = result.data
                ?.getStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull().orEmpty()
            if (spoken.isNotBlank()) {
                // The spoken text goes in as the final argument, in place of the draft.
                sendQuestion(
                    session, lines, onNavigate, scope, draft, conversations, prefs, webSearch,
                    listState, web, graph, modelId, level, agentMode, mainHandler, spoken,
                )
            }
        }
    }

    // إخفاء الإشعار تلقائياً بعد مهلة قصيرة.
    LaunchedEffect(notice.value) {
        // Keyed on the notice value, so a new notice cancels the running timer and restarts the
        // 2.5 second wait.
        if (notice.value != null) {
            delay(2500)
            notice.value = null
        }
    }

    // زر الرجوع الفيزيائي.
    androidx.activity.compose.BackHandler {
        // Every back press is intercepted, and the helper decides between drawer, chat state and
        // onBack.
        handleBack(drawerState, scope, onBack, lines, session, conversations, prefs)
    }

    // First space-separated word of the trimmed name; a null user or name gives an empty string.
    val firstName = user?.fullName?.trim()?.split(" ")?.firstOrNull() ?: ""

    // مقترحات أولية.
    val suggestions = remember {
        listOf(
            "ملخص الأداء هذا الشهر" to Icons.Filled.Insights,
            "كم مبيعات اليوم؟" to Icons.Filled.PointOfSale,
            "ما الأصناف التي قاربت على النفاد؟" to Icons.Filled.Inventory2,
            "اشرح لي كيف أسجّل قيد يومية" to Icons.Filled.Calculate,
        )
    }

    // Forces right-to-left layout for all content regardless of the device locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        aiScreenDrawer(
            drawerState, lines, session, conversations, prefs, scope, onNavigate, graph, listState,
            ctx, web, mainHandler, rootMode, onBack, suggestions, firstName, draft, webSearch, modelId,
            level, agentMode, notice, speechLang, voiceLauncher, voiceOpen, plusMenu, models,
        )
    }
}

/*
 * Wraps Compose state holders in plain read and write functions and keeps a saved list of chat
 * conversations. persist builds a conversation from the finished chat lines, moves it to the front
 * of the list, trims the list and saves it. newConversation depends on calling persist before
 * clearing the lines and assigning a fresh id. replace swaps a single line by id.
 */
// Reader and writer functions for the AI screen's remembered state values, plus the
// logic that saves the current chat into the conversation list and starts a new one.

private fun readModels(models: MutableState<List<AiModelOption>>): List<AiModelOption> = models.value

private fun writeModels(models: MutableState<List<AiModelOption>>, list: List<AiModelOption>) {
    models.value = list
}

private fun readModelId(modelId: MutableState<String>): String = modelId.value

private fun writeModelId(modelId: MutableState<String>, s: String) {
    modelId.value = s
}

private fun readLevel(level: MutableState<String>): String = level.value

private fun writeLevel(level: MutableState<String>, s: String) {
    level.value = s
}

private fun readPlusMenu(plusMenu: MutableState<Boolean>): Boolean = plusMenu.value

private fun writePlusMenu(plusMenu: MutableState<Boolean>, z: Boolean) {
    plusMenu.value = z
}

private fun readDraft(draft: MutableState<String>): String = draft.value

private fun writeDraft(draft: MutableState<String>, s: String) {
    draft.value = s
}

private fun readWebSearch(webSearch: MutableState<Boolean>): Boolean = webSearch.value

private fun writeWebSearch(webSearch: MutableState<Boolean>, z: Boolean) {
    webSearch.value = z
}

private fun readVoiceOpen(voiceOpen: MutableState<Boolean>): Boolean = voiceOpen.value

private fun writeVoiceOpen(voiceOpen: MutableState<Boolean>, z: Boolean) {
    voiceOpen.value = z
}

private fun readAgentMode(agentMode: MutableState<Boolean>): Boolean = agentMode.value

private fun writeAgentMode(agentMode: MutableState<Boolean>, z: Boolean) {
    agentMode.value = z
}

private fun readNotice(notice: MutableState<String?>): String? = notice.value

internal fun writeNotice(notice: MutableState<String?>, s: String) {
    notice.value = s
}

internal fun persist(
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences?
) {
    // An empty chat is never saved, so starting a new conversation with nothing typed adds no
    // entry.
    if (lines.isEmpty()) return
    // Title comes from the first user message, capped at 60 characters.
    val firstUser = lines.firstOrNull { it.fromUser }?.text.orEmpty().take(60)
    // The timestamp is the save time, so saving the same conversation again refreshes it.
    val conv = AiConversation(
        session.conversationId,
        firstUser,
        System.currentTimeMillis(),
        // Final, complete turns only — never a half-streamed placeholder.
        lines.filter { it.done }
    )
    // Removing any entry with the same id before inserting at index 0 keeps ids unique and puts
    // the latest save first; saving B in [A, B, C] gives [B', A, C].
    val existing = conversations.indexOfFirst { it.id == session.conversationId }
    if (existing >= 0) conversations.removeAt(existing)
    conversations.add(0, conv)
    // Trims from the end so at most 40 remain; a new id added to 40 entries drops the last one.
    while (conversations.size > 40) conversations.removeAt(conversations.lastIndex)
    saveConversations(prefs!!, conversations)
}

private fun newConversation(
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences?
) {
    // Must run before clear, because persist reads lines; reversing the order would save nothing
    // because of the empty check.
    persist(lines, session, conversations, prefs)
    lines.clear()
    // The next persist uses this id, so it creates a separate entry instead of overwriting the
    // saved one.
    session.conversationId = newId()
}

internal fun replace(
    lines: SnapshotStateList<AiChatLine>,
    id: String,
    update: (AiChatLine) -> AiChatLine
) {
    // Only the first line with a matching id changes, and an unknown id leaves the list as it is.
    // Index assignment lets the state list notify its readers.
    val i = lines.indexOfFirst { it.id == id }
    if (i >= 0) lines[i] = update(lines[i])
}

/*
 * Builds the AI chat screen's side drawer as a Compose column with a fixed header and actions
 * above a scrolling list of saved conversations. The drawer only reads and passes on the chat
 * state (the lines, the session and the conversation list) with the preferences to
 * newConversation, persist and conversationRow, which change and store it. Every action closes the
 * drawer by launching on the given scope, because DrawerState.close suspends. Actions that leave
 * the screen save the current chat before calling onNavigate with a route name.
 */
/**
 * Dark ink for the brand title; AiMuted below greys the section label and the empty-list hint.
 */


/** Drawer contents: brand header, new-chat and voice-mode actions, and the saved conversations. */
@Composable
private fun ColumnScope.drawerContent(
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    scope: kotlinx.coroutines.CoroutineScope,
    drawer: DrawerState,
    onNavigate: (String) -> Unit,
) {
    val p = prefs
    Column(
        Modifier
            .fillMaxHeight()
            .padding(horizontal = 12.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AiSpark(26.dp)
            Spacer(Modifier.width(8.dp))
            Text("PELBEVEX AI", fontSize = 19.sp, fontWeight = FontWeight.Bold, color = AiInk)
        }
        Spacer(Modifier.height(14.dp))

        // Starts a fresh conversation first, then closes the drawer, so the drawer slides away
        // over the already reset chat.
        DrawerRow(
            icon = Icons.Filled.EditNote,
            title = "محادثة جديدة",
            onClick = {
                newConversation(lines, session, conversations, p)
                scope.launch { drawer.close() }
            },
        )
        // The close runs in a coroutine, but persist runs at once, so the current chat is stored
        // before onNavigate leaves for the RealtimeVoice route.
        DrawerRow(
            icon = Icons.Filled.GraphicEq,
            title = "محادثة صوتية مباشرة",
            onClick = {
                scope.launch { drawer.close() }
                persist(lines, session, conversations, p)
                onNavigate("RealtimeVoice")
            },
        )
        // Same order as the voice action: save the chat, then go to the LiveTalk route.
        DrawerRow(
            icon = Icons.Filled.RecordVoiceOver,
            title = "المحادثة الحية (تجريبية)",
            onClick = {
                scope.launch { drawer.close() }
                persist(lines, session, conversations, p)
                onNavigate("LiveTalk")
            },
        )

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = Color(0xFFE8EAED),
        )

        Text(
            "المحادثات",
            fontSize = 13.sp,
            color = AiMuted,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        )

        // The hint appears only for an empty list; the LazyColumn below is still composed but
        // draws no rows.
        if (conversations.isEmpty()) {
            Text(
                "لا محادثات بعد.",
                fontSize = 13.sp,
                color = AiMuted,
                modifier = Modifier.padding(8.dp),
            )
        }

        // weight(1f) gives the list all height left under the header and actions, so only the
        // conversations scroll.
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by conversation id, so each row keeps its identity when conversations
            // are added, removed or reordered.
            items(conversations.toList(), key = { it.id }) { conv ->
                conversationRow(conv, session, lines, conversations, p, scope, drawer)
            }
        }
    }
}

/*
 * Shows the AI chat screen: a greeting with starter chips when the chat is empty, otherwise the
 * message list, plus a composer, speech input and a realtime voice overlay. Messages from a chip
 * tap, a speech result or the voice panel all end up in one snapshot list, `lines`, which drives
 * the UI. A size-keyed effect calls persist and scrolls whenever that list grows. Text sends go
 * through PelbevexAiScreenSend, which receives the shared state plus the current model, level,
 * agent-mode and web-search values. Bottom padding is derived from measured layout heights and
 * keyboard insets so the composer stays above the keyboard.
 */
/**
 * Palette used below: AiAccent and AiTeal form the greeting gradient, AiAccent tints the starter
 * icons, AiInk and AiMuted colour text, and AiField fills the starter chips.
 */

// ── Default AI-chat suggestions ──
private val Suggestions = listOf(
    "لوحة كاملة لأهم KPIs اليوم" to Icons.Outlined.GridView,
    "أين بندة إمداد بمالي يمكن؟" to Icons.Outlined.Star,
    "إعادة إرسال بون إلى شحنة" to Icons.Outlined.Upload,
    "ألخّص حركة المطبخ اليوم" to Icons.Outlined.GridView,
    "الأصناف تحت الحد الأدنى" to Icons.Outlined.GridView,
    "مبيعات أمس مقابل اليوم" to Icons.Outlined.GridView,
)

/**
 * The chat body inside the drawer: rootMode hides the back button, the drawer is opened from the
 * header, onNavigate receives routes from sends and from the voice panel, and onBack runs only
 * after a persist call. All state is the screen's, handed in by aiScreenDrawer.
 */
@Composable
private fun PelbevexAiMainContent(
    graph: AppGraph,
    lines: SnapshotStateList<AiChatLine>,
    active: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    onNavigate: (String) -> Unit,
    listState: LazyListState,
    context: Context,
    scope: CoroutineScope,
    web: PelbevexWebResearchEngine,
    main: Handler,
    drawer: DrawerState,
    rootMode: Boolean,
    onBack: () -> Unit,
    suggestions: List<Pair<String, ImageVector>>,
    firstName: String,
    draft: MutableState<String>,
    webSearch: MutableState<Boolean>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
    notice: MutableState<String?>,
    voiceLanguage: State<String>,
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    voiceOpen: MutableState<Boolean>,
    plusMenu: MutableState<Boolean>,
    models: MutableState<List<AiModelOption>>,
) {
    // Follow-up questions of the executive report built from the locally stored data, offered as
    // starters.
    var reports by remember { mutableStateOf<List<Pair<String, ImageVector>>>(emptyList()) }
    // Keyed on Unit, so it runs once each time the screen enters composition. Until the load
    // finishes (or without a signed-in tenant), reports stays empty and the default chips are shown.
    LaunchedEffect(Unit) {
        val tenant = graph.authRepository.cachedSessionUser()?.tenantId ?: return@LaunchedEffect
        val snapshot = runCatching { graph.nativeSyncRepository.snapshot(tenant, refresh = false) }.getOrNull()
            ?: return@LaunchedEffect
        reports = withContext(Dispatchers.Default) {
            com.pelbevex.erp.ai.PelbevexExecutiveCopilotEngine.executiveSnapshot(snapshot, 30).suggestions
        }.map { it to Icons.Outlined.GridView }
    }
    // Starters: data-driven reports when there are any, plus default chips.
    val starters = remember(reports) {
        ((if (reports.isNotEmpty()) reports.take(2) else Suggestions) + listOf(
            "لوحة كاملة لأهم KPIs اليوم" to Icons.Outlined.GridView,
            "أين بندة إمداد بمالي يمكن؟" to Icons.Outlined.Star,
        ) + Suggestions.take(2)).distinctBy { it.first }
    }

    // Persist + keep scrolled after changes.
    LaunchedEffect(lines.size) {
        // Keyed on lines.size, so an in-place replacement of the last line does not retrigger this
        // effect. The voice reply callback therefore calls persist itself.
        persist(lines, active, conversations, prefs)
        // Launched in the screen scope rather than the effect's own, so a restart of the effect on
        // the next size change does not cancel a scroll already running.
        scope.launch {
            if (lines.isNotEmpty()) listState.animateScrollToItem(lines.lastIndex)
        }
    }

    // A Box root lets the voice panel and the notice overlay the column without affecting its
    // layout.
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        // ── Keyboard-aware sizing ──
        // Track the tallest measured height and the current height; while the
        // keyboard is shown, pad only by the part of it that the layout has
        // not already shrunk for.
        val density = LocalDensity.current
        // Both insets are in pixels, matching the pixel heights reported by onGloballyPositioned.
        val imeBottom = WindowInsets.ime.getBottom(density)
        val navBottom = WindowInsets.navigationBars.getBottom(density)
        // The tallest height is keyed by orientation, so a rotation starts
        // tracking afresh instead of reusing the previous orientation's height.
        val cfgOrientation = LocalConfiguration.current.orientation
        // The orientation key recreates this state at zero after a rotation.
        val fullHeight = remember(cfgOrientation) { mutableIntStateOf(0) }
        val contentHeight = remember { mutableIntStateOf(0) }
        // Worked example: full height 2000 px, current height 1200 px and keyboard 900 px give
        // padding 900 − 800 = 100. If the layout never shrank, the padding is the full 900.
        // coerceAtLeast(0) stops it going negative when the shrink exceeds the keyboard height.
        val imeActive = imeBottom > 0

        // Input bottom padding: with the keyboard shown, the keyboard height
        // minus the shrink already measured; otherwise lift past the
        // navigation bar.
        val inputBottom = if (imeActive) {
            (imeBottom - (fullHeight.intValue - contentHeight.intValue))
                .coerceAtLeast(0)
        } else {
            // With no keyboard shown, only the navigation bar height is used.
            navBottom
        }

        // onGloballyPositioned comes before the padding modifiers, so it reports the Column's
        // outer size. The padding this code adds therefore cannot shrink the measured height and
        // feed back into the next padding value.
        Column(
            modifier = Modifier.fillMaxSize()
                .onGloballyPositioned { coords ->
                    val h = coords.size.height
                    // Updated on every layout pass, so it reflects the current height after any
                    // keyboard resize.
                    contentHeight.intValue = h
                    // Only track growth.
                    if (h > fullHeight.intValue) fullHeight.intValue = h
                }
                .statusBarsPadding().padding(bottom = with(density) { inputBottom.toDp() }),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Header — drawer, new conversation and (outside root mode) back.
            Row(Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // drawer.open() suspends, so it runs in a coroutine from the screen scope.
                IconButton(onClick = {
                    // Open the app's side drawer.
                    scope.launch { drawer.open() }
                }) { ComposableSingletonsPelbevexAiScreen.menuIcon() }
                Text("PELBEVEX", color = AiInk, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                // Shown only once the chat has lines, because an empty chat has nothing to set
                // aside.
                if (lines.isNotEmpty()) IconButton(onClick = { newConversation(lines, active, conversations, prefs) }) { ComposableSingletonsPelbevexAiScreen.newChatIcon() }
                // persist is called before onBack so the latest lines are handed over before the
                // screen leaves.
                if (!rootMode) IconButton(onClick = {
                    persist(lines, active, conversations, prefs)
                    onBack()
                }) { ComposableSingletonsPelbevexAiScreen.backIcon() }
            }

            // An empty lines list switches the body from the message list to the greeting and
            // starters.
            if (lines.isEmpty()) {
                // ── Greeting and starters ──
                Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 22.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start) {
                    Text(
                        buildAnnotatedString {
                            // The gradient applies only to the greeting span, between push and
                            // pop.
                            pushStyle(SpanStyle(brush = Brush.horizontalGradient(listOf(AiAccent, AiTeal))))
                            append(if (firstName.isNotBlank()) "مرحبًا، $firstName" else "مرحبًا")
                            pop()
                        },
                        fontSize = 30.sp, fontWeight = FontWeight.SemiBold, lineHeight = 38.sp,
                    )
                    Text("كيف يمكنني مساعدتك اليوم؟", color = Color(0xFFB4B7BD), fontSize = 24.sp, lineHeight = 32.sp)
                    Spacer(Modifier.height(26.dp))
                    // Starters — tapping sends the text.
                    starters.forEach { (t, ico) ->
                        Surface(
                            onClick = { sendText(t, active, lines, onNavigate, scope, draft, conversations, prefs, webSearch, listState, web, graph, modelId, level, agentMode, main) }, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                            shape = RoundedCornerShape(16.dp), color = AiField,
                        ) {
                            Row(Modifier.padding(horizontal = 16.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                                Icon(ico, null, Modifier.size(20.dp), tint = AiAccent); Spacer(Modifier.width(12.dp))
                                Text(t, color = AiInk, fontSize = 14.5.sp, modifier = Modifier.weight(1f))
                            }
                        }
                    }
                }
            } else {
                // ── Conversation ──
                LazyColumn(Modifier.fillMaxWidth().weight(1f), state = listState,
                    contentPadding = PaddingValues(start = 18.dp, top = 8.dp, end = 18.dp, bottom = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    // Renders a copy of lines, keyed by id. LazyColumn requires distinct keys, so
                    // every line id must be unique.
                    items(lines.toList(), key = { it.id }) { line ->
                        PelbevexAiScreenLine(
                            line, context, notice,
                            onRetry = { sendText(line.question, active, lines, onNavigate, scope, draft, conversations, prefs, webSearch, listState, web, graph, modelId, level, agentMode, main) },
                            onOpen = { route -> navigateTo(onNavigate, { writeVoiceOpen(voiceOpen, it) }, lines, active, conversations, prefs, route) },
                        )
                    }
                }
            }

            // ── Input bar ──
            val input = remember { FocusRequester() }
            // focused and draft together decide sendable. The input bar receives this state holder
            // itself rather than a copy of its value.
            val focused = remember { mutableStateOf(false) }
            val sendable = focused.value || draft.value.isNotEmpty()
            Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), shape = RoundedCornerShape(26.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE3E3E6))) {
                // The voice launcher and the voiceOpen and plusMenu flags are passed by value
                // here. Toggling the voice overlay depends on voiceOpen being changed.
                AiInputArea(sendable, webSearch, input, draft, focused, active, voiceLanguage, voice, lines, conversations, prefs, onNavigate, scope, listState, web, graph, main, notice, modelId, level, agentMode, voiceOpen, plusMenu, suggestions, models)
            }
            // The disclaimer is hidden while the keyboard is shown, freeing vertical space for the
            // conversation.
            if (!imeActive) Text(
                "قد يخطئ PELBEVEX AI، لذا تحقّق من المعلومات المهمة.",
                Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 10.dp),
                color = AiMuted, fontSize = 11.5.sp, textAlign = TextAlign.Center,
            )
        }

        // Realtime voice panel, shifted up from the centre so the composer
        // stays reachable underneath.
        if (voiceOpen.value) RealtimeVoicePanel(
            graph,
            { voiceOpen.value = false },
            { route ->
                voiceOpen.value = false
                // persist runs before onNavigate so the route change does not leave the latest
                // voice lines unsaved.
                persist(lines, active, conversations, prefs)
                onNavigate(route)
            },
            Modifier
                .align(Alignment.Center).offset(y = (-76).dp)
                .fillMaxWidth(0.86f).height(286.dp),
            true,
            true,
            active.conversationId,
            // User speech: add it unless it repeats the last user line.
            { said ->
                val last = lines.lastOrNull()
                // Drops a user utterance identical to the last line when that line is also from
                // the user. For example, "hello" then "hello" adds one line, while "hello", a
                // reply, then "hello" adds both.
                if (!(last != null && last.fromUser && last.text == said)) {
                    lines.add(AiChatLine(newId(), true, said))
                }
            },
            // Assistant speech: start a reply after a user line, else update the current reply.
            { said ->
                val last = lines.lastOrNull()
                if (last == null || last.fromUser) {
                    // A new assistant line gets, as its fourth argument, the text of the most
                    // recent user line, or an empty string when there is none.
                    lines.add(AiChatLine(newId(), false, said, lines.lastOrNull { it.fromUser }?.text ?: ""))
                } else {
                    // Replaces the reply in place as new text arrives and marks it spoken. The
                    // list size is unchanged, so the size-keyed effect does not fire, which is why
                    // persist follows.
                    lines[lines.lastIndex] = last.copy(text = said, spoken = true)
                }
                persist(lines, active, conversations, prefs)
            },
        )

        // Drawn last inside the Box, so it sits above both the column and the voice panel.
        notice.value?.let {
            Surface(Modifier.align(Alignment.BottomCenter).padding(bottom = 130.dp), shape = RoundedCornerShape(14.dp), color = Color(0xFF202124)) {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp)
            }
        }
    }
}

/*
 * Thin private helpers for the AI chat screen that read and write its Compose state holders, open
 * the navigation drawer from a coroutine, save the conversation before navigating back, and
 * forward a typed message to send. Each helper only reads or writes its state or delegates, so
 * callers keep ownership of all state.
 */
/**
 * Reads through intValue, so a read during composition is tracked by the snapshot system and later
 * writes can trigger recomposition.
 */
private fun readTallest(tallest: MutableIntState): Int { return tallest.intValue }

private fun writeTallest(tallest: MutableIntState, v: Int) { tallest.intValue = v }

private fun readCurrent(current: MutableIntState): Int { return current.intValue }

private fun writeCurrent(current: MutableIntState, v: Int) { current.intValue = v }

/**
 * DrawerState.open is a suspend function, so it runs in a launched coroutine and this call returns
 * before the drawer finishes opening.
 */
private fun openDrawer(scope: CoroutineScope, drawer: DrawerState) { scope.launch { drawer.open() } }

/** Saves the current conversation before leaving the screen. */
private fun persistAndGoBack(
    onBack: () -> Unit,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences
) {
    // Saving comes before onBack so the write starts before control passes to the navigation
    // callback.
    persist(lines, session, conversations, prefs)
    onBack()
}

private fun sendText(
    text: String,
    session: AiChatSession,
    lines: SnapshotStateList<AiChatLine>,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    draft: MutableState<String>,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    webSearch: MutableState<Boolean>,
    listState: LazyListState,
    web: PelbevexWebResearchEngine,
    graph: AppGraph,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
    main: Handler
) {
    // All state holders pass through unchanged, and text moves to send's last parameter.
    sendQuestion(session, lines, onNavigate, scope, draft, conversations, prefs, webSearch, listState, web, graph,
        modelId, level, agentMode, main, text)
}

private fun readOpen(open: MutableState<Boolean>): Boolean { return open.value }

private fun writeOpen(open: MutableState<Boolean>, v: Boolean) { open.value = v }

/*
 * Builds the AI feature's plus-menu dropdown items and defines the colours they share. The private
 * composable takes its state as MutableState holders and a SharedPreferences from the caller. It
 * reads those holders to mark the current model, thinking level and agent mode. Every click goes
 * through helper functions that receive the same holders, so the menu keeps no state of its own.
 */
/**
 * The accent colour tints every leading icon and check mark in the menu; these colours are
 * internal so other files in this module can use them.
 */
/**
 * AiInk colours the main item text, and AiMuted colours the section headers and secondary notes.
 */

// Contents of the plus menu: ready-made prompts, model choice, thinking level and the agent mode switch.
@Composable
private fun ColumnScope.AiMenuItems(
    suggestions: List<Pair<String, ImageVector>>,
    prefs: SharedPreferences,
    plusMenu: MutableState<Boolean>,
    draft: MutableState<String>,
    models: MutableState<List<AiModelOption>>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
) {
    // Section headers are plain Text rather than menu items, so they can't be clicked; each
    // section repeats the same padding and muted style.
    Text(
        text = "طلبات جاهزة",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = AiMuted,
        fontSize = 12.sp,
    )
    // remember(text) keeps each click lambda's identity across recompositions and builds a new one
    // only when the suggestion text changes; the icon is decorative, so it has no content
    // description.
    suggestions.forEach { (text, icon) ->
        DropdownMenuItem(
            text = { Text(text) },
            onClick = remember(text) { { onSuggestionPicked(text, plusMenu, draft) } },
            leadingIcon = { Icon(icon, contentDescription = null, tint = AiAccent) },
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text(
        text = "النموذج",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = AiMuted,
        fontSize = 12.sp,
    )
    // Options come from aiModels(models) rather than the raw list, and the selected option is
    // matched by id through selectedModelId(modelId), which is checked both for the bold weight
    // and for the check icon.
    readModels(models).forEach { option ->
        DropdownMenuItem(
            text = {
                Column {
                    Text(
                        text = option.name,
                        color = AiInk,
                        fontWeight = if (option.id == readModelId(modelId)) FontWeight.Bold else FontWeight.Normal,
                    )
                    // An option with a blank note shows only its name line.
                    if (option.note.isNotBlank()) {
                        Text(text = option.note, color = AiMuted, fontSize = 12.sp)
                    }
                }
            },
            onClick = remember(option, prefs) { { onModelSelected(option, prefs, modelId, plusMenu) } },
            trailingIcon = {
                if (option.id == readModelId(modelId)) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = AiAccent)
                }
            },
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text(
        text = "مستوى التفكير",
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        color = AiMuted,
        fontSize = 12.sp,
    )
    // Each entry is destructured into a name and a hint, and the remembered click handler is
    // rebuilt only when the name or prefs change.
    ThinkingLevels.forEach { (name, hint) ->
        DropdownMenuItem(
            text = { LevelLabel(name, hint) { readLevel(level) } },
            onClick = remember(name, prefs) { { onLevelSelected(name, prefs, level, plusMenu) } },
            trailingIcon = { LevelCheck(name) { readLevel(level) } },
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    // Taps are handled by this item's onClick; the Switch has a null onCheckedChange, so it only
    // shows agentModeOn(agentMode).
    DropdownMenuItem(
        text = {
            Column {
                Text(
                    text = "وضع الوكيل",
                    color = AiInk,
                )
                Text(
                    text = "ينفّذ المهام بدل الإرشاد",
                    color = AiMuted,
                    fontSize = 12.sp,
                )
            }
        },
        onClick = remember(prefs) { { onAgentToggle(prefs, agentMode) } },
        leadingIcon = {
            Icon(
                imageVector = Icons.Filled.AutoAwesome,
                contentDescription = null,
                tint = AiAccent,
            )
        },
        trailingIcon = { Switch(checked = readAgentMode(agentMode), onCheckedChange = null) },
    )
}

/*
 * Turns picks from the AI screen's menus into Compose state changes. Each handler writes the
 * chosen value into the state it is given and closes the owning menu if there is one. The model,
 * level and agent handlers also save the value to SharedPreferences under a fixed key.
 * LevelOptionRow draws one level entry, in bold and with an accent check mark when its key matches
 * the current level.
 */
// Handlers for the suggestion, model, level and agent controls, and the level option row.


private fun onSuggestionPicked(
    text: String,
    menuOpen: MutableState<Boolean>,
    draft: MutableState<String>
) {
    menuOpen.value = false
    draft.value = text
}

private fun onModelSelected(
    option: AiModelOption,
    prefs: android.content.SharedPreferences,
    modelId: MutableState<String>,
    menuOpen: MutableState<Boolean>
) {
    modelId.value = option.id
    // apply() saves in the background, so the screen updates at once while the stored id follows.
    prefs.edit().putString("model", option.id).apply()
    menuOpen.value = false
}

private fun onLevelSelected(
    key: String,
    prefs: android.content.SharedPreferences,
    level: MutableState<String>,
    menuOpen: MutableState<Boolean>
) {
    level.value = key
    prefs.edit().putString("level", key).apply()
    menuOpen.value = false
}

private fun onAgentToggle(
    prefs: android.content.SharedPreferences,
    agentModeState: MutableState<Boolean>
) {
    // The new value is computed once, so the state and the saved preference always agree.
    val next = !agentModeState.value
    agentModeState.value = next
    prefs.edit().putBoolean("agent", next).apply()
}

@Composable
private fun LevelOptionRow(
    key: String,
    label: String,
    currentLevel: MutableState<String>,
    onPick: () -> Unit
) {
    // Reading currentLevel.value inside these lambdas makes the row redraw when the level changes.
    DropdownMenuItem(
        text = {
            Text(
                text = label,
                fontWeight = if (key == currentLevel.value) FontWeight.Bold else FontWeight.Normal,
                color = AiInk
            )
        },
        onClick = onPick,
        leadingIcon = {
            if (key == currentLevel.value) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    tint = AiAccent
                )
            }
        }
    )
}

/*
 * Renders one assistant reply, switching between a thinking indicator, an error message and
 * formatted answer text as the reply's state changes. AnswerBlock only reads the AiChatLine it is
 * given and reports copy, share, retry and page-open taps through its callbacks, so the caller
 * owns every state change. Once a line is done, it adds an action row and, for successful answers,
 * chips for pages that relatedPages matches against the original question.
 */
// The colour constants and the AnswerBlock composable, which draws a single
// assistant answer with its status, copy, share, retry and related-page chips.

// Fixed colours used by the chat answers.
/**
 * Body colour for successful answer text.
 */
/**
 * Secondary tint shared by the action icons and the thinking indicator.
 */

/* ── Message bubbles ─────────────────────────────────────────────────── */

@Composable
private fun AnswerBlock(
    line: AiChatLine,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onRetry: () -> Unit,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A line is busy only before any text arrives and before it is done, so the first chunk of
        // text replaces the indicator even if the line is not yet done.
        val busy = line.text.isEmpty() && !line.done
        // The spark mark is hidden while busy, so the thinking indicator stands alone.
        if (!busy) AiSpark(22.dp)
        when {
            busy -> AiThinking(line.status, AiAccent, AiMuted)
            // Failure is checked after busy, so a failed line with empty text that is not yet done
            // still shows the indicator.
            line.failed -> Text(
                line.text,
                color = Color(0xFFB42318),
                fontSize = 15.sp,
                lineHeight = 24.sp,
            )
            else -> AiRichText(line.text, color = AiInk, accent = AiAccent)
        }
        if (line.done) {
            // Action row: copy, share and retry, then "related page" chips when
            // the question matches any pages.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Copy and share are offered only for successful answers, never for an error
                // message.
                if (!line.failed) {
                    IconButton(onCopy, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.ContentCopy, null, tint = AiMuted, modifier = Modifier.size(18.dp))
                    }
                    IconButton(onShare, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Share, null, tint = AiMuted, modifier = Modifier.size(18.dp))
                    }
                }
                // Retry needs the original question, so it is hidden when the question is blank,
                // even on failure.
                if (line.question.isNotBlank()) {
                    IconButton(onRetry, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Rounded.Refresh, null, tint = AiMuted, modifier = Modifier.size(18.dp))
                    }
                }
            }
            // Keyed on line.id, the page match runs once per message instead of on every
            // recomposition.
            val pages = remember(line.id) { relatedPages(line.question) }
            if (!line.failed && pages.isNotEmpty()) {
                // Scrolls sideways so that many matches stay on one row.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each entry destructures into a route passed to onOpen and a label shown on
                    // the chip.
                    pages.forEach { (route, label) ->
                        AssistChip(
                            onClick = { onOpen(route) },
                            label = { Text("فتح $label", fontSize = 13.sp) },
                            leadingIcon = {
                                Icon(
                                    Icons.AutoMirrored.Rounded.ArrowBack,
                                    null,
                                    tint = AiAccent,
                                    modifier = Modifier.size(16.dp),
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

/*
 * Helpers behind the AI assistant screen: two small drawer and icon composables, Arabic-aware
 * matching of a question against the page titles in sectionGroups, clipboard and share actions,
 * and JSON persistence of chat history. A question passes through normalize, then relatedPages,
 * which openIntent uses to turn an "open page" request into one page key and title.
 * saveConversations trims and serialises conversations into one SharedPreferences string that
 * loadConversations parses back, so both must agree on the short keys "u", "t", "q" and "f".
 */

// Letters of Cyrillic, CJK, kana, Hangul, Thai and Hebrew scripts; stripped by cleanScript.

/**
 * Clipping comes before clickable so the press ripple stays inside the rounded corners.
 */
@Composable
private fun DrawerRow(icon: ImageVector, title: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = AiInk)
        Spacer(Modifier.width(12.dp))
        Text(title, color = AiInk, fontSize = 14.5.sp)
    }
}

@Composable
private fun AiSpark(size: Dp) {
    AiWand(Modifier.size(size), listOf(AiTeal, AiAccent))
}

/**
 * Gives a 32-character hex string, since the dashes of the random UUID are removed.
 */
internal fun newId(): String = UUID.randomUUID().toString().replace("-", "")

/**
 * Folds the hamza and madda forms of alef into bare alef and taa marbuta into haa, then lowercases
 * in the root locale. A title spelled with إ therefore matches a question typed with ا on any
 * device locale.
 */
private fun normalize(text: String): String =
    text.replace('أ', 'ا').replace('إ', 'ا').replace('آ', 'ا').replace('ة', 'ه').lowercase(Locale.ROOT)

internal fun cleanScript(text: String): String = ForeignScript.replace(text, "")

/**
 * Entries are sorted longest title first so that a more specific title outranks a shorter one it
 * contains. If both "Sales" and "Sales Returns" appear in the question, "Sales Returns" takes the
 * only slot when limit is 1. distinctBy keeps that first, longest match for each key, and
 * windows-only entries and the assistant page itself are never offered.
 */
private fun relatedPages(text: String, limit: Int = 3): List<Pair<String, String>> {
    val q = normalize(text)
    return sectionGroups
        .flatMap { it.entries }
        .filterNot { it.windowsOnly || it.key == "SmartAssistant" }
        .sortedByDescending { it.title.length }
        .filter { q.contains(normalize(it.title)) }
        .distinctBy { it.key }
        .take(limit)
        .map { it.key to it.title }
}

private fun openIntent(question: String): Pair<String, String>? {
    val q = normalize(question).trim()
    // The prefixes are already in normalized spelling (bare alef, haa ending) because they are
    // compared against normalized text; adding one with hamza or taa marbuta would never match.
    val asksToOpen = listOf("افتح", "اذهب الى", "اذهب ل", "انتقل الى", "انتقل ل", "اعرض صفحه", "open")
        .any { q.startsWith(it) }
    if (!asksToOpen) return null
    return relatedPages(question, limit = 1).firstOrNull()
}

internal fun copy(context: Context, text: String) {
    // Does nothing if the clipboard service is unavailable.
    val clip = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
    clip.setPrimaryClip(ClipData.newPlainText("PELBEVEX AI", text))
}

internal fun share(context: Context, text: String) {
    // Any exception from startActivity is swallowed, so a failed share simply shows nothing.
    runCatching {
        context.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text),
                "مشاركة الإجابة"
            )
        )
    }
}

// ----- persistence (per-device conversation history) -----

internal fun loadConversations(prefs: SharedPreferences): List<AiConversation> = runCatching {
    // Any parse failure makes the whole load return an empty list. Line ids are not stored and get
    // fresh values on every load. Missing fields fall back to empty, zero or false, and
    // conversations with a blank id are dropped.
    val array = JSONArray(prefs.getString("conversations", "[]") ?: "[]")
    (0 until array.length()).map { index ->
        val obj = array.getJSONObject(index)
        // A conversation saved without lines loads as an empty one.
        val linesJson = obj.optJSONArray("lines") ?: JSONArray()
        AiConversation(
            id = obj.optString("id"),
            title = obj.optString("title"),
            updatedAt = obj.optLong("updatedAt"),
            lines = (0 until linesJson.length()).map { li ->
                val line = linesJson.getJSONObject(li)
                AiChatLine(
                    id = newId(),
                    fromUser = line.optBoolean("u"),
                    text = line.optString("t"),
                    question = line.optString("q"),
                    failed = line.optBoolean("f")
                )
            }
        )
    }.filter { it.id.isNotBlank() }
}.getOrDefault(emptyList())

internal fun saveConversations(prefs: SharedPreferences, conversations: List<AiConversation>) {
    val array = JSONArray()
    conversations.take(40).forEach { conversation ->
        array.put(JSONObject()
            .put("id", conversation.id)
            .put("title", conversation.title)
            .put("updatedAt", conversation.updatedAt)
            .put(
                "lines",
                JSONArray().also { linesJson ->
                    conversation.lines.takeLast(60).forEach { line ->
                        linesJson.put(JSONObject()
                            .put("u", line.fromUser)
                            .put("t", line.text.take(8_000))
                            .put("q", line.question.take(2_000))
                            .put("f", line.failed))
                    }
                }
            ))
    }
    // Replaces the whole stored history in one key; apply writes in the background.
    prefs.edit().putString("conversations", array.toString()).apply()
}

/*
 * Sends one chat question from the assistant screen and writes the reply into the shared line
 * list. A question matched by openIntent becomes a navigation with a short confirmation line. Any
 * other question adds a user line and an empty pending assistant line, marks the session busy, and
 * moves the rest of the work to AiChatSession.scope. There, optional web research grounds the
 * prompt, then agent mode, streaming chat and a plain chat call are tried in turn, all writing
 * into one StringBuilder. Every exit clears session.busy and calls persistChat, so the busy flag
 * is what keeps sends from overlapping.
 */
internal fun sendQuestion(
    session: AiChatSession,
    lines: SnapshotStateList<AiChatLine>,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    draft: MutableState<String>,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    webSearch: MutableState<Boolean>,
    listState: LazyListState,
    web: PelbevexWebResearchEngine,
    graph: AppGraph,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
    main: Handler,
    text: String,
) {
    val t = text.trim()
    // Blank input, or a send while the session is busy, is dropped before the draft is cleared, so
    // the typed text stays in the field.
    if (t.isEmpty() || session.busy) return
    draft.value = ""
    val intent = openIntent(t)
    if (intent != null) {
        lines.add(AiChatLine(newId(), true, t))
        lines.add(
            AiChatLine(
                id = newId(),
                fromUser = false,
                text = "فتحت لك «" + intent.second + "».",
                question = t,
            )
        )
        persist(lines, session, conversations, prefs)
        onNavigate(intent.first)
        return
    }
    // History is taken before the new lines are added, so it never contains the current question;
    // only finished, non-failed lines count, and only the last 12 of them are kept.
    val history = lines.filter { it.done && !it.failed }.takeLast(12)
    lines.add(AiChatLine(newId(), true, t))
    val assistantId = newId()
    // The assistant line starts empty with done = false, and every later step finds it through
    // replaceLine by assistantId.
    lines.add(
        AiChatLine(assistantId, false, "", question = t, done = false)
    )
    session.busy = true
    val searchOn = webSearch.value
    // Web search applies to one question only: the toggle is read and then switched off, so the
    // next send goes without it unless it is turned on again.
    webSearch.value = false
    scope.launch { listState.animateScrollToItem(lines.lastIndex.coerceAtLeast(0)) }
    AiChatSession.scope.launch {
        var sources = ""
        var prompt = t
        if (searchOn) {
            replace(lines, assistantId) { it.copy(text = "أبحث في الويب…") }
            val plan = web.decide(t, true)
            // A blocked plan ends the run with the reason as the final answer, and no model is
            // called.
            if (plan.blockedReason != null) {
                replace(lines, assistantId) { it.copy(text = plan.blockedReason ?: "", done = true) }
                session.busy = false
                persist(lines, session, conversations, prefs)
                return@launch
            }
            // A research failure becomes null through getOrNull, and a bundle with no sources is
            // handled the same way.
            val bundle = withContext(Dispatchers.IO) { researchBundle(web, t, plan) }.getOrNull()
            if (bundle == null || bundle.sources.isEmpty()) {
                replace(
                    lines,
                    assistantId
                ) {
                    it.copy(
                        text = "تعذر الوصول إلى بحث الويب الآن. تحقق من الإنترنت ثم أعد المحاولة.",
                        failed = true,
                        done = true,
                    )
                }
                session.busy = false
                persist(lines, session, conversations, prefs)
                return@launch
            }
            prompt = bundle.toGroundedPrompt()
            // Only the first five sources are listed, and a blank title falls back to the host,
            // giving lines like "1. host — url". The block is appended only to a non-empty answer.
            val shown = bundle.sources.take(5).mapIndexed { i, source ->
                (i + 1).toString() + ". " + source.title.ifBlank { source.host } + " — " + source.url
            }
            sources = "\n\n**المصادر**\n" + shown.joinToString("\n")
            replace(lines, assistantId) { it.copy(text = "") }
        }
        // The speed value follows the level: "low" gives "fast", and any other level gives
        // "balanced".
        val payload = JSONObject()
            .put("conversationId", session.conversationId)
            .put("message", prompt)
            .put("deviceId", graph.deviceIdentity.deviceId)
            .put("platform", "Android")
            .put("model", modelId.value)
            .put("provider", "pelbevex")
            .put("reasoningLevel", level.value)
            .put("speed", if (level.value == "low") "fast" else "balanced")
            .put("currentModule", "SmartAssistant")
            .put("currentPage", "SmartAssistant")
        val hist = org.json.JSONArray()
        for (item in history) {
            // Each history message is cut to 4000 characters, and its role comes from fromUser.
            hist.put(
                JSONObject()
                    .put("role", if (item.fromUser) "user" else "assistant")
                    .put("content", item.text.take(4000))
            )
        }
        payload.put("history", hist)

        val answer = StringBuilder()
        var agentAnswered = false
        // Agent mode is skipped when web search ran, so grounded prompts always go through the
        // chat path.
        if (agentMode.value && !searchOn) {
            val serverHandoff = Ref.BooleanRef()
            runCatching<Unit> {
                withContext(Dispatchers.IO) {
                    agentAnswer(
                        graph,
                        payload,
                        main,
                        serverHandoff,
                        assistantId,
                        lines,
                        answer
                    )
                }
            }
            // Only a clean, non-empty agent run is final. A handoff, failure,
            // or empty result must leave room for AI Chat to run instead.
            agentAnswered = !serverHandoff.element && answer.isNotEmpty()
            if (!agentAnswered) {
                answer.clear()
                replace(lines, assistantId) {
                    // Clears any partial agent text from the line so the chat stream starts from
                    // an empty reply.
                    it.copy(it.id, it.fromUser, "", it.question, it.failed, it.done, "")
                }
            }
        }
        val result: Result<Unit> = if (agentAnswered) {
            Result.success(Unit)
        } else {
            runCatching<Unit> {
                withContext(Dispatchers.IO) {
                    postAnswerStream(
                        graph,
                        payload,
                        answer,
                        main,
                        assistantId,
                        lines
                    )
                }
            }.recoverCatching {
                // Streaming failed before any text arrived: ask the plain chat endpoint once.
                if (answer.isEmpty()) {
                    // Runs only when streaming failed with no text. If streaming failed after
                    // partial text, the result still counts as success and that text is kept. The
                    // read timeout is 120000 ms.
                    val reply = graph.apiClient.postWithReadTimeout("/api/v1/ai/private/chat", payload, 120000)
                    answer.append(reply.body.optString("message"))
                }
            }
        }

        // Sources are appended only after a non-empty cleaned answer, so a failure message never
        // carries a source list.
        val cleaned = cleanScript(answer.toString()).trim()
        val filled = if (cleaned.isNotEmpty()) cleaned + sources else cleaned
        replace(lines, assistantId) {
            if (filled.isNotEmpty()) {
                it.copy(it.id, it.fromUser, filled, it.question, it.failed, true, "")
            } else {
                // An empty answer becomes a failed line that shows the exception message, or a
                // default phrase when there is none.
                it.copy(
                    text = "تعذر الوصول إلى PELBEVEX AI الآن: " +
                        (result.exceptionOrNull()?.message ?: "لم تصل إجابة") +
                        ". تحقق من الاتصال بالخادم ثم أعد المحاولة.",
                    failed = true,
                    done = true,
                )
            }
        }
        // The busy flag is cleared only after the final line is written, so no new send can start
        // while the reply is still being filled in.
        session.busy = false
        persist(lines, session, conversations, prefs)
    }
}

/*
 * Supports an AI chat screen by starting platform speech recognition, handling back navigation and
 * wrapping the main content in a modal drawer. listen builds a recognition intent and hands it to
 * a launcher the caller registered, and it reports failure through the shared notice state.
 * handleBack either closes the drawer on the given scope, or saves the chat lines, session and
 * conversation list to SharedPreferences and then calls onBack. aiScreenDrawer passes the same
 * state lists and mutable holders to both the drawer and the main content, so a change made in one
 * shows in the other.
 */
/**
 * Reads the State when called, so each launch uses the language selected at that moment rather
 * than one captured earlier.
 */
internal fun voiceLanguageValue(voiceLanguage: State<String>) = voiceLanguage.value

/** فتح مربع الإدخال الصوتي. */
internal fun listen(
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    voiceLanguage: State<String>,
    notice: MutableState<String?>,
) {
    // Uses the free-form model for open-ended requests, and falls back to the "ar" tag whenever
    // SettingsRepository.speechTag returns null.
    val speech = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        .putExtra(
            RecognizerIntent.EXTRA_LANGUAGE,
            SettingsRepository.speechTag(voiceLanguageValue(voiceLanguage)) ?: "ar",
        )
        .putExtra(RecognizerIntent.EXTRA_PROMPT, "تحدث بطلبك")
    // The launcher delivers the recognition result later through its own callback, not through
    // this function.
    try {
        voice.launch(speech)
    } catch (e: ActivityNotFoundException) {
        // Catching ActivityNotFoundException means a device with no recognizer shows this notice
        // instead of crashing.
        notice.value = "الإدخال الصوتي غير متاح على هذا الجهاز."
    }
}

/** يغلق درج المحادثات إن كان مفتوحاً، وإلا يحفظ المحادثة ثم يرجع. */
internal fun handleBack(
    drawerState: DrawerState,
    scope: CoroutineScope,
    onBack: () -> Unit,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
) {
    if (drawerState.isOpen) {
        // close() suspends while the drawer animates, so it needs a coroutine, and this path saves
        // nothing because the screen stays open.
        scope.launch { drawerState.close() }
    } else {
        // Saving happens before onBack so the conversation is stored before navigation leaves the
        // screen.
        persist(lines, session, conversations, prefs)
        onBack()
    }
}

@Composable
internal fun aiScreenDrawer(
    drawerState: DrawerState,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    onNavigate: (String) -> Unit,
    graph: AppGraph,
    listState: LazyListState,
    context: Context,
    web: PelbevexWebResearchEngine,
    mainHandler: Handler,
    rootMode: Boolean,
    onBack: () -> Unit,
    suggestions: List<Pair<String, ImageVector>>,
    firstName: String,
    draft: MutableState<String>,
    webSearch: MutableState<Boolean>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
    notice: MutableState<String?>,
    voiceLanguage: State<String>,
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    voiceOpen: MutableState<Boolean>,
    plusMenu: MutableState<Boolean>,
    models: MutableState<List<AiModelOption>>,
) {
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet(Modifier.width(300.dp), drawerContainerColor = Color.White) {
                // The drawer receives drawerState so it can close itself, and onNavigate so it can
                // leave the screen.
                drawerContent(lines, session, conversations, prefs, scope, drawerState, onNavigate)
            }
        },
        drawerState = drawerState,
    ) {
        // Receives the same lines, session, conversations and drawerState as the drawer, so both
        // work on one shared state.
        PelbevexAiMainContent(
            graph,
            lines,
            session,
            conversations,
            prefs,
            onNavigate,
            listState,
            context,
            scope,
            web,
            mainHandler,
            drawerState,
            rootMode,
            onBack,
            suggestions,
            firstName,
            draft,
            webSearch,
            modelId,
            level,
            agentMode,
            notice,
            voiceLanguage,
            voice,
            voiceOpen,
            plusMenu,
            models,
        )
    }
}

/*
 * Builds the chat composer from state owned entirely by the caller: every toggle, menu flag and
 * the draft arrive as MutableState, and the buttons here write to them directly. The text field,
 * web-search toggle and send controls are wrapped in composable lambdas so each can be placed in
 * either layout without repeating its argument list. The `writing` flag picks the layout: compact,
 * with everything on one row, or writing, with the controls on a second row. Sending is delegated
 * to AiSendButton, which receives the session, chat lists, preferences, scope and engine
 * unchanged.
 */
/**
 * Opaque accent tint for the chip avatar, both "+" icons and the web-search toggle while web
 * search is on.
 */
/**
 * Tint for the web-search toggle while web search is off.
 */

/**
 * Input area of the AI chat screen: the web-search chip (while web search is on),
 * the text field and its controls. In writing mode the controls move to a second
 * row beneath the field.
 */
@Composable
private fun AiInputArea(writing: Boolean, webSearch: MutableState<Boolean>, fieldFocus: FocusRequester, draft: MutableState<String>, focused: MutableState<Boolean>, session: AiChatSession, voiceLanguage: State<String>, voice: ManagedActivityResultLauncher<Intent, ActivityResult>, lines: SnapshotStateList<AiChatLine>, conversations: SnapshotStateList<AiConversation>, prefs: SharedPreferences, onNavigate: (String) -> Unit, scope: CoroutineScope, listState: LazyListState, web: PelbevexWebResearchEngine, graph: AppGraph, main: Handler, notice: MutableState<String?>, modelId: MutableState<String>, level: MutableState<String>, agentMode: MutableState<Boolean>, voiceOpen: MutableState<Boolean>, plusMenu: MutableState<Boolean>, suggestions: List<Pair<String, ImageVector>>, models: MutableState<List<AiModelOption>>) {
    // Stacks from the top: the optional chip, then the field row, then (in writing mode only) the
    // controls row. Each `writing` check renders only one branch, so the "+" menu and the toggle
    // appear once per composition.
    Column(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
    ) {
        // ── Active web-search chip (only when toggled on) ──────────────────
        if (webSearch.value) {
            // Clicking anywhere on the chip clears webSearch. This removes the chip on the next
            // recomposition and returns the toggle to the muted tint. The trailing close icon has
            // no click handler of its own.
            InputChip(
                selected = true,
                onClick = { webSearch.value = false },
                label = { Text("Web search", style = MaterialTheme.typography.labelSmall) },
                avatar = { Icon(Icons.Filled.Public, null, tint = AiAccent, modifier = Modifier.size(16.dp)) },
                trailingIcon = { Icon(Icons.Filled.Close, "Remove", modifier = Modifier.size(16.dp)) },
                modifier = Modifier.padding(horizontal = 5.dp),
            )
        }

        // The text field; the caller supplies its modifier.
        val inputField: @Composable (Modifier) -> Unit = { fieldModifier ->
            PelbevexAiScreenInputField(fieldFocus, draft, focused, fieldModifier)
        }

        // Toggles web search; disabled while the session is busy.
        val webSearchToggle: @Composable () -> Unit = {
            IconButton(
                onClick = { webSearch.value = !webSearch.value },
                modifier = Modifier.size(42.dp),
                enabled = !session.busy,
            ) {
                // The content description and the tint both follow webSearch.value. Toggling here
                // or dismissing the chip changes them together.
                Icon(
                    Icons.Default.Public,
                    if (webSearch.value) "\u0628\u062d\u062b \u0627\u0644\u0648\u064a\u0628 \u0645\u0641\u0639\u0651\u0644" else "\u0628\u062d\u062b \u0627\u0644\u0648\u064a\u0628",
                    tint = if (webSearch.value) AiAccent else AiMuted,
                )
            }
        }

        // Passes its arguments straight through to AiSendButton. This composable never reads
        // session, lines, conversations, graph or main itself, so a change to AiSendButton's
        // parameters must be matched in this call.
        val sendActions: @Composable () -> Unit = {
            PelbevexAiScreenActions(session, voiceLanguage, voice, lines, conversations, prefs, onNavigate, scope, listState, web, graph, main, notice, draft, webSearch, modelId, level, agentMode, voiceOpen)
        }

        // ── Text field, with the controls on the same row unless writing ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // Compact layout: the "+" menu and the toggle sit left of the field, and the send
            // actions sit right, all on one row.
            if (!writing) {
                // ── "+" actions menu ────────────────────────────────────────
                Box(contentAlignment = Alignment.TopStart) {
                    // Only opens the menu. Closing happens through onDismissRequest, or through
                    // AiPlusMenuItems, which also receives plusMenu.
                    IconButton(onClick = { plusMenu.value = true }, modifier = Modifier.size(42.dp)) {
                        Icon(Icons.Filled.Add, "More", tint = AiAccent)
                    }
                    // The enclosing Box anchors the menu at top start, so it drops from the "+"
                    // button. Its width is fixed at 270 dp whatever the row width is.
                    DropdownMenu(
                        expanded = plusMenu.value,
                        onDismissRequest = { plusMenu.value = false },
                        modifier = Modifier.width(270.dp),
                    ) {
                      // Receives draft, models, modelId, level and agentMode as shared state, so
                      // choices made in the menu land in the same values AiSendButton reads.
                      AiMenuItems(
                        suggestions, prefs, plusMenu, draft, models, modelId, level, agentMode,
                      )
                    }
                }
                webSearchToggle()
            }

            // Tapping anywhere on the composer box (label or empty padding)
            // focuses the field so the keyboard opens.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { fieldFocus.requestFocus() }
                    )
                    .heightIn(min = 44.dp).padding(start = if (writing) 10.dp else 5.dp, top = 10.dp, end = if (writing) 10.dp else 5.dp, bottom = if (writing) 4.dp else 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The weight(1f) on the surrounding Box gives the field all the width left after
                // the 42 dp buttons. Horizontal padding is 10 dp in writing mode and 5 dp
                // otherwise. The bottom padding drops to 4 dp in writing mode because the controls
                // row follows.
                inputField(Modifier.fillMaxWidth())
            }

            // Send controls — on this row only when NOT in writing mode
            if (!writing) {
                // Sits after the weighted box, so the send controls are pushed to the row's right
                // edge.
                sendActions()
            }
        }

        // WRITING MODE — the controls sit on their own row beneath the field.
        if (writing) {
            // Writing layout: the field has the whole row above, and the controls move here.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Uses the same plusMenu flag as the compact branch. Since only one branch
                // renders, the flag never drives two menus at once.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { plusMenu.value = true }, modifier = Modifier.size(42.dp)) {
                        Icon(Icons.Filled.Add, "More", tint = AiAccent)
                    }
                    DropdownMenu(
                        expanded = plusMenu.value,
                        onDismissRequest = { plusMenu.value = false },
                        modifier = Modifier.width(270.dp),
                    ) {
                        AiMenuItems(
                            suggestions, prefs, plusMenu, draft, models, modelId, level, agentMode,
                        )
                    }
                }
                // Uses the same toggle lambda as the compact row, so it is likewise disabled while
                // session.busy.
                webSearchToggle()
                // The weighted spacer takes the leftover width, keeping the menu and toggle left
                // and the send actions right.
                Spacer(Modifier.weight(1f))
                // Uses the same send lambda as the compact row, so both layouts send with
                // identical arguments.
                sendActions()
            }
        }
    }
}

/*
 * Builds the input row of the AI chat screen, made of a draft text field and the action buttons
 * beside it. Both parts read and write the draft through shared MutableState, so what is typed in
 * the field decides which button the actions area shows. The mic button hands off to the voice
 * launcher. The send button passes the current draft, along with the chat's shared lists, settings
 * and services, to send. Otherwise a toggle flips the voice-conversation flag. Mic and send are
 * disabled while the session is busy.
 */
/**
 * Accent used for the send button background and the text cursor.
 */

/**
 * Colour of the typed draft text.
 */

/**
 * Colour of the placeholder and of the mic icon.
 */

/** Draft text field with a placeholder shown while the draft is empty; input is capped at 4000 characters. */
@Composable
private fun PelbevexAiScreenInputField(fieldFocus: FocusRequester, draft: MutableState<String>, focused: MutableState<Boolean>, mod: Modifier) {
    Box(modifier = mod, contentAlignment = Alignment.TopStart) {
        // The placeholder is declared before the field, so the field draws over it at the same
        // top-start corner. It shows only while the draft is empty, not merely blank.
        if (readDraft(draft).isEmpty()) Text("اسأل PELBEVEX", color = AiMuted, fontSize = 16.sp)
        // Each edit is cut to its first 4,000 characters, so pasting 4,500 characters keeps 4,000.
        // Focus changes are copied into the shared focused flag.
        BasicTextField(
            value = readDraft(draft),
            onValueChange = { writeDraft(draft, it.take(4_000)) },
            modifier = Modifier.fillMaxWidth().focusRequester(fieldFocus).onFocusChanged { writeOpen(focused, it.isFocused) },
            textStyle = TextStyle(color = AiInk, fontSize = 16.sp, lineHeight = 23.sp),
            maxLines = 6,
            cursorBrush = SolidColor(AiAccent),
        )
    }
}

/** Microphone button, then either the send button (non-blank draft) or the live voice toggle. */
@Composable
private fun PelbevexAiScreenActions(
    session: AiChatSession,
    voiceLanguage: State<String>,
    voice: ManagedActivityResultLauncher<Intent, ActivityResult>,
    lines: SnapshotStateList<AiChatLine>,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    onNavigate: (String) -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    web: PelbevexWebResearchEngine,
    graph: AppGraph,
    main: Handler,
    notice: MutableState<String?>,
    draft: MutableState<String>,
    webSearch: MutableState<Boolean>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>,
    voiceOpen: MutableState<Boolean>,
) {
    // The mic lambda is rebuilt only when the language state or the launcher changes, and the
    // notice state is passed through to listen.
    val micAction = remember(voiceLanguage, voice) { { listen(voice, voiceLanguage, notice) } }
    IconButton(
        onClick = micAction, modifier = Modifier.size(42.dp),
        enabled = !session.busy,
    ) { Icon(Icons.Default.Mic, contentDescription = "إدخال صوتي", modifier = Modifier.size(22.dp), tint = AiMuted) }
    // A draft made only of spaces counts as blank, so it shows the voice toggle rather than the
    // send button.
    if (readDraft(draft).isNotBlank()) {
        // The draft is read when the button is pressed, not when the lambda is remembered, so send
        // always receives the latest text.
        val sendAction = remember(session, lines, onNavigate, scope, conversations, prefs, listState, web, graph, main) {
            { val first0 = readDraft(draft); sendQuestion(session, lines, onNavigate, scope, draft, conversations, prefs, webSearch, listState, web, graph, modelId, level, agentMode, main, first0) }
        }
        FilledIconButton(
            onClick = sendAction, modifier = Modifier.size(44.dp),
            enabled = !session.busy,
            colors = IconButtonDefaults.filledIconButtonColors(containerColor = AiAccent, contentColor = Color.White),
        ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "إرسال", modifier = Modifier.size(22.dp)) }
    } else {
        // Remembered with no keys. It reads the flag at each press and writes its negation, so
        // repeated presses alternate between open and closed.
        val voiceToggle = remember { { writeVoiceOpen(voiceOpen, !readVoiceOpen(voiceOpen)) } }
        // The container is dark while voice is open and violet while it is closed.
        FilledIconButton(
            onClick = voiceToggle,
            modifier = Modifier.size(46.dp),
            enabled = true,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = if (readVoiceOpen(voiceOpen)) Color(0xFF202124) else Color(0xFF8B5CF6),
                contentColor = Color.White,
            ),
        ) {
            // The icon and its description follow the same flag: a close icon while open, and a
            // sound-wave icon while closed.
            Icon(
                imageVector = if (readVoiceOpen(voiceOpen)) Icons.Default.Close else Icons.Default.GraphicEq,
                contentDescription = if (readVoiceOpen(voiceOpen)) "إلغاء المحادثة الصوتية" else "محادثة صوتية مباشرة",
                modifier = Modifier.size(23.dp),
            )
        }
    }
}

/*
 * Builds the body of a dropdown menu with four sections separated by dividers: ready-made
 * suggestions, model options, thinking levels and an agent-mode row. All state arrives as
 * MutableState holders plus a SharedPreferences instance, and the composable only reads it to pick
 * labels, bold text, checkmarks and the switch position. Every click goes to a separate handler
 * function. Each handler receives the plusMenu holder along with the state it acts on.
 */
/**
 * Internal so other files in the same module can use these accent, ink and muted tones.
 */

// Dropdown content listing the suggestions, the model choices, the thinking levels and the agent-mode switch.
@Composable
private fun pelbevexAiMenuContent(
    dropdownMenu: ColumnScope,
    suggestions: List<Pair<String, ImageVector>>,
    prefs: SharedPreferences,
    plusMenu: MutableState<Boolean>,
    draft: MutableState<String>,
    models: MutableState<List<AiModelOption>>,
    modelId: MutableState<String>,
    level: MutableState<String>,
    agentMode: MutableState<Boolean>
) {
    Text("طلبات جاهزة", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 12.sp, color = AiMuted)
    suggestions.forEach { (title, icon) ->
        val onClick = remember(title) { { pickSuggestion(title, { writePlusMenu(plusMenu, it) }, { writeDraft(draft, it) }) } }
        DropdownMenuItem(
            text = { Text(title) },
            onClick = onClick,
            leadingIcon = { Icon(icon, contentDescription = null, tint = AiAccent) }
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text("النموذج", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 12.sp, color = AiMuted)
    // Rows come from modelOptions(models) rather than from models.value directly.
    readModels(models).forEach { option ->
        val onClick = remember(option, prefs) { { pickModel(option, prefs, { writeModelId(modelId, it) }, { writePlusMenu(plusMenu, it) }) } }
        DropdownMenuItem(
            text = {
                Column {
                    // The name is bold when option.id equals selectedModelId(modelId). The
                    // trailing check uses the same comparison, so both mark the same row.
                    Text(
                        option.name,
                        color = AiInk,
                        fontWeight = if (option.id == readModelId(modelId)) FontWeight.Bold else FontWeight.Normal
                    )
                    // A blank or whitespace-only note hides the second line, leaving only the
                    // name.
                    if (option.note.isNotBlank()) {
                        Text(option.note, fontSize = 12.sp, color = AiMuted)
                    }
                }
            },
            onClick = onClick,
            trailingIcon = {
                if (option.id == readModelId(modelId)) {
                    Icon(Icons.Default.Check, contentDescription = null, tint = AiAccent)
                }
            }
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    Text("مستوى التفكير", modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), fontSize = 12.sp, color = AiMuted)
    // Each pair is split into label and value. The click handler and the trailing check receive
    // only the label, while the text composable also gets the value.
    ThinkingLevels.forEach { (label, value) ->
        val onClick = remember(label, prefs) { { pickLevel(label, prefs, { writeLevel(level, it) }, { writePlusMenu(plusMenu, it) }) } }
        DropdownMenuItem(
            text = { LevelLabel(label, value) { readLevel(level) } },
            onClick = onClick,
            trailingIcon = { LevelCheck(label) { readLevel(level) } }
        )
    }

    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp), color = Color(0xFFE8EAED))
    // Keyed on prefs alone, so the captured agentMode holder is not refreshed if a different
    // holder is passed later.
    val onAgentToggle = remember(prefs) { { toggleAgent(prefs, { writeAgentMode(agentMode, it) }, { readAgentMode(agentMode) }) } }
    // The Switch has onCheckedChange set to null, so it only shows agentModeEnabled(agentMode).
    // Toggling happens through the row's onClick.
    DropdownMenuItem(
        text = { Text("تشغيل واجهات الأدمن") },
        onClick = onAgentToggle,
        leadingIcon = {
            Icon(Icons.Default.Build, contentDescription = null, tint = AiAccent)
        },
        trailingIcon = {
            Switch(
                checked = readAgentMode(agentMode),
                onCheckedChange = null
            )
        }
    )
}

/*
 * Turns picks in the AI chat menus and voice sheet into state changes through setter lambdas
 * passed in by the caller, so none of these functions holds state itself. Model, level and agent
 * choices are also stored in SharedPreferences under the keys model, level and agent. Menu picks
 * close the plus menu once the value is applied.
 */
// Click handlers and item content for the AI chat menus (suggestions, model, level and
// agent switches) and the navigation handler of the voice sheet.

/**
 * Closes the menu before filling the draft. The chosen suggestion replaces the draft text rather
 * than being appended to it.
 */
private fun pickSuggestion(
    value: String,
    setPlusOpen: (Boolean) -> Unit,
    setDraft: (String) -> Unit,
) {
    setPlusOpen(false)
    setDraft(value)
}

private fun pickModel(
    option: AiModelOption,
    prefs: SharedPreferences,
    setModelId: (String) -> Unit,
    setPlusOpen: (Boolean) -> Unit,
) {
    setModelId(option.id)
    // apply() updates the in-memory preferences at once and writes them to disk in the background,
    // so the click is never blocked on storage.
    prefs.edit().putString("model", option.id).apply()
    setPlusOpen(false)
}

// Level item label, bold when it is the selected level.
@Composable
private fun LevelLabel(
    key: String,
    label: String,
    currentLevel: () -> String,
) {
    Text(
        text = label,
        color = AiInk,
        fontWeight = if (key == currentLevel()) FontWeight.Bold else FontWeight.Normal,
    )
}

// Check mark shown next to the selected level.
@Composable
private fun LevelCheck(
    key: String,
    currentLevel: () -> String,
) {
    if (key == currentLevel()) {
        Icon(Icons.Default.Check, contentDescription = null, tint = AiAccent)
    }
}

/**
 * Mirrors pickModel. The composables above compare their key with currentLevel on every
 * composition, so after setLevel the bold label and check mark move to the new item.
 */
private fun pickLevel(
    key: String,
    prefs: SharedPreferences,
    setLevel: (String) -> Unit,
    setPlusOpen: (Boolean) -> Unit,
) {
    setLevel(key)
    prefs.edit().putString("level", key).apply()
    setPlusOpen(false)
}

private fun toggleAgent(
    prefs: SharedPreferences,
    setAgentMode: (Boolean) -> Unit,
    isAgentMode: () -> Boolean,
) {
    setAgentMode(!isAgentMode())
    // The getter is read again after the setter, so the stored flag is whatever isAgentMode
    // reports once the flip has been applied.
    prefs.edit().putBoolean("agent", isAgentMode()).apply()
}

private fun navigateTo(
    onNavigate: (String) -> Unit,
    setVoiceSheet: (Boolean) -> Unit,
    lines: SnapshotStateList<AiChatLine>,
    session: AiChatSession,
    conversations: SnapshotStateList<AiConversation>,
    prefsSafe: SharedPreferences,
    onRoute: String,
) {
    setVoiceSheet(false)
    // The chat is handed to persist before onNavigate runs, so the lines and conversations are
    // saved before the route changes.
    persist(lines, session, conversations, prefsSafe)
    onNavigate(onRoute)
}

/** One chat line: the user's words in a tinted bubble, or the assistant's answer with its actions. */
@Composable
private fun PelbevexAiScreenLine(
    line: AiChatLine,
    context: Context,
    notice: MutableState<String?>,
    onRetry: () -> Unit,
    onOpen: (String) -> Unit,
) {
    if (line.fromUser) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            Surface(shape = RoundedCornerShape(20.dp), color = AiField) { ChatLineText(line) }
        }
    } else {
        AnswerBlock(line, CopyReply(context, line, notice), ShareReply(context, line), onRetry, onOpen)
    }
}

/** A saved conversation in the drawer: tap opens it, the bin deletes it. */
@Composable
private fun conversationRow(
    conv: AiConversation,
    session: AiChatSession,
    lines: SnapshotStateList<AiChatLine>,
    conversations: SnapshotStateList<AiConversation>,
    prefs: SharedPreferences,
    scope: CoroutineScope,
    drawer: DrawerState,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .clickable(onClick = SelectConversation(lines, conv, session, scope, conversations, prefs, drawer))
            .padding(start = 10.dp, top = 2.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            conv.title.ifBlank { "محادثة" },
            Modifier.weight(1f),
            color = AiInk,
            fontSize = 14.sp,
            maxLines = 1,
            fontWeight = if (conv.id == session.conversationId) FontWeight.Bold else FontWeight.Normal,
        )
        IconButton(DeleteConversation(conversations, prefs, conv, session, lines), Modifier.size(36.dp)) {
            ComposableSingletonsPelbevexAiScreen.deleteIcon()
        }
    }
}

/**
 * Agent mode: the question goes to the assistant's own gateway (the on-device engines over the
 * synced ERP data, or the LAN laptop with the local ERP context), and the answer is mirrored into
 * the line with answerId. An answer that the gateway marks for the private route is handed off to
 * the server chat through serverHandoff; a failure is thrown to the caller.
 */
private suspend fun agentAnswer(
    graph: AppGraph,
    payload: JSONObject,
    main: Handler,
    serverHandoff: Ref.BooleanRef,
    answerId: String,
    lines: SnapshotStateList<AiChatLine>,
    answer: StringBuilder,
) {
    val hist = payload.optJSONArray("history") ?: JSONArray()
    val request = com.pelbevex.erp.ai.AiRequest(
        conversationId = payload.optString("conversationId"),
        message = payload.optString("message"),
        tenantId = graph.authRepository.cachedSessionUser()?.tenantId,
        history = (0 until hist.length()).map {
            val h = hist.getJSONObject(it)
            com.pelbevex.erp.ai.AiHistoryMessage(h.optString("role"), h.optString("content"))
        },
        model = payload.optString("model").ifBlank { null },
        reasoningLevel = payload.optString("reasoningLevel", "medium"),
        speed = payload.optString("speed", "fast"),
        currentModule = payload.optString("currentModule", "SmartAssistant"),
        currentPage = payload.optString("currentPage", "SmartAssistant"),
    )
    val reply = graph.aiGateway.chat(request).getOrThrow()
    if (reply.privateRoute) {
        serverHandoff.element = true
        return
    }
    answer.append(reply.message)
    val shown = cleanScript(answer.toString())
    main.post { replace(lines, answerId) { it.copy(text = shown) } }
}
