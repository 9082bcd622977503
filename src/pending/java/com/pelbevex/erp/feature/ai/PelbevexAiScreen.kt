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

internal val AiInk = Color(0xFF1F1F1F)
internal val AiMuted = Color(0xFF5F6368)
internal val AiAccent = Color(0xFF4338CA)
private val AiTeal = Color(0xFF0F766E)
private val AiField = Color(0xFFF0F2F7)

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
private val ForeignScript = Regex("[\\u0400-\\u052F\\u2DE0-\\u2DFF\\uA640-\\uA69F\\u3040-\\u30FF\\u3400-\\u4DBF\\u4E00-\\u9FFF\\uAC00-\\uD7AF\\u0E00-\\u0E7F\\u0590-\\u05FF]")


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
                pelbevexAiScreenSend(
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
        pelbevexAiScreenHandleBack(drawerState, scope, onBack, lines, session, conversations, prefs)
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
        pelbevexAiScreenContent(
            drawerState, lines, session, conversations, prefs, scope, onNavigate, graph, listState,
            ctx, web, mainHandler, rootMode, onBack, suggestions, firstName, draft, webSearch, modelId,
            level, agentMode, notice, speechLang, voiceLauncher, voiceOpen, plusMenu, models,
        )
    }
}
