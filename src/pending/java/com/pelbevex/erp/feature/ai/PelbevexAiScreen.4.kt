/*
 * Shows the AI chat screen: a greeting with starter chips when the chat is empty, otherwise the
 * message list, plus a composer, speech input and a realtime voice overlay. Messages from a chip
 * tap, a speech result or the voice panel all end up in one snapshot list, `lines`, which drives
 * the UI. A size-keyed effect calls persist and scrolls whenever that list grows. Text sends go
 * through PelbevexAiScreenSend, which receives the shared state plus the current model, level,
 * agent-mode and web-search values. Bottom padding is derived from measured layout heights and
 * keyboard insets so the composer stays above the keyboard.
 */
package com.pelbevex.erp.feature.ai

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Upload
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.feature.voice.RealtimeVoicePanel
import kotlinx.coroutines.launch

/**
 * Palette used below: AiAccent and AiTeal form the greeting gradient, AiAccent tints the starter
 * icons, AiInk and AiMuted colour text, and AiField fills the starter chips.
 */
private val AiAccent = Color(0xFF4338CA)
private val AiTeal = Color(0xFF0F766E)
private val AiInk = Color(0xFF1F1F1F)
private val AiMuted = Color(0xFF5F6368)
private val AiField = Color(0xFFF0F2F7)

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
 * rootMode hides the back button, drawer is opened from the header, onNavigate receives routes
 * from sends and from the voice panel, and onBack runs only after a persist call.
 */
@Composable
fun PelbevexAiScreen(graph: AppGraph, rootMode: Boolean, onNavigate: (String) -> Unit, drawer: DrawerState, onBack: () -> Unit) {
    val context = LocalContext.current
    // Wrapped in remember so the preferences lookup happens once, not on every recomposition.
    val prefs: SharedPreferences =
        remember { context.getSharedPreferences("pelbevex_ai_chat_v1", Context.MODE_PRIVATE) }

    // Loaded once per composition lifetime. The key-less remember keeps later recompositions from
    // reloading and overwriting in-memory edits.
    val conversations = remember { mutableStateListOf<AiChatSession>().apply { addAll(loadConvs(prefs)) } }
    // The first loaded conversation, or a fresh session when none are stored. It stays the same
    // object for the screen's lifetime.
    val active = remember { conversations.firstOrNull() ?: AiChatSession(newId(), "محادثة جديدة") }
    // A mutable copy of the active session's lines that the UI reads and edits. Every later path
    // that changes it passes both it and active to persist.
    val lines = remember { mutableStateListOf<AiChatLine>().apply { addAll(active.lines) } }

    var draft by remember { mutableStateOf("") }
    var voiceOpen by remember { mutableStateOf(false) }
    var plusMenu by remember { mutableStateOf(false) }
    // These values are read at call time and passed by value into each send, so a send uses
    // whatever they hold at the moment of the tap.
    var models by remember { mutableStateOf(listOf("تلقائي")) }
    var modelId by remember { mutableStateOf("auto") }
    var level by remember { mutableStateOf("speed") }
    var agentMode by remember { mutableStateOf("assist") }
    var webSearch by remember { mutableStateOf(false) }
    // A single research engine instance, reused by every send from this screen.
    val web = remember { PelbevexWebResearchEngine() }
    val prefs2 = remember { context.getSharedPreferences("pelbevex_voice_lang", Context.MODE_PRIVATE) }
    // Read once when first composed. A missing key and a stored null both fall back to "ar-SA",
    // and a later change to the preference is not picked up while the screen stays composed.
    val voiceLanguage by androidx.compose.runtime.remember {
        androidx.compose.runtime.mutableStateOf(prefs2.getString("live_language_code", "ar-SA") ?: "ar-SA")
    }

    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // A main-looper Handler handed to every send call.
    val main = remember { Handler(Looper.getMainLooper()) }
    val user by graph.session.user.collectAsState()
    // Uses firstName, then name, then empty, keeps the first space-separated word and caps it at
    // 14 characters. A 20-letter first word shows only its first 14 letters, and an empty result
    // gives the greeting without a name.
    val firstName = (user?.firstName ?: user?.name ?: "").split(" ").firstOrNull()?.take(14).orEmpty()

    // Reports built from the locally stored data, offered as starters.
    var reports by remember { mutableStateOf<List<Pair<String, ImageVector>>>(emptyList()) }
    // Keyed on Unit, so it runs once each time the screen enters composition. Until the load
    // finishes, reports stays empty and the default chips are shown.
    LaunchedEffect(Unit) {
        val ctx = com.pelbevex.erp.ai.CopilotDataContext.load(graph.db)
        reports = PelbevexAiBrain.reports(ctx).map { it.title to Icons.Outlined.GridView }
    }
    // Starters: data-driven reports when there are any, plus default chips.
    val suggestions = remember(reports) {
        (if (reports.isNotEmpty()) reports.take(2) else Suggestions) + listOf(
            "لوحة كاملة لأهم KPIs اليوم" to Icons.Outlined.GridView,
            "أين بندة إمداد بمالي يمكن؟" to Icons.Outlined.Star,
        ) + Suggestions.take(2)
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

    // When non-null, it is drawn as a dark pill near the bottom of the root Box.
    var notice by remember { mutableStateOf<String?>(null) }
    // Reads only the first recognition alternative. A cancelled activity has no data and so yields
    // null.
    val voice = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val said = r.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Null or blank results are ignored, so dismissing the recogniser sends nothing.
        if (!said.isNullOrBlank()) {
            // Also placed in the draft so the recognised text shows in the input bar.
            draft = said
            // Captured speech is sent right away, without an extra send tap.
            PelbevexAiScreenSend(said, active, lines, onNavigate, scope, {}, conversations, prefs, webSearch, listState, web, graph, modelId, level, agentMode, main)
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
                }) { PelbevexAiScreenMenuIcon() }
                Text("PELBEVEX", color = AiInk, fontSize = 20.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.weight(1f))
                // Shown only once the chat has lines, because an empty chat has nothing to set
                // aside.
                if (lines.isNotEmpty()) IconButton(onClick = { newConversation(lines, active, conversations, prefs) }) { PelbevexAiScreenNewIcon() }
                // persist is called before onBack so the latest lines are handed over before the
                // screen leaves.
                if (!rootMode) IconButton(onClick = {
                    persist(lines, active, conversations, prefs)
                    onBack()
                }) { PelbevexAiScreenBackIcon() }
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
                    suggestions.forEach { (t, ico) ->
                        Surface(
                            onClick = { PelbevexAiScreenSend(t, active, lines, onNavigate, scope, {}, conversations, prefs, webSearch, listState, web, graph, modelId, level, agentMode, main) }, modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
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
                    items(lines.toList(), key = { it.id }) { PelbevexAiScreenLine(it) }
                }
            }

            // ── Input bar ──
            val input = remember { FocusRequester() }
            // focused and draft together decide sendable. The input bar receives this state holder
            // itself rather than a copy of its value.
            val focused = remember { mutableStateOf(false) }
            val sendable = focused.value || draft.isNotEmpty()
            Surface(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), shape = RoundedCornerShape(26.dp), color = Color.White, border = BorderStroke(1.dp, Color(0xFFE3E3E6))) {
                // The voice launcher and the voiceOpen and plusMenu flags are passed by value
                // here. Toggling the voice overlay depends on voiceOpen being changed.
                PelbevexAiScreenInputBar(sendable, webSearch, input, draft, focused, voiceLanguage, voice, voiceOpen, plusMenu, models, suggestions)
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
        if (voiceOpen) RealtimeVoicePanel(
            graph,
            { voiceOpen = false },
            { route ->
                voiceOpen = false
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
        notice?.let {
            Surface(Modifier.align(Alignment.BottomCenter).padding(bottom = 130.dp), shape = RoundedCornerShape(14.dp), color = Color(0xFF202124)) {
                Text(it, Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp)
            }
        }
    }
}
