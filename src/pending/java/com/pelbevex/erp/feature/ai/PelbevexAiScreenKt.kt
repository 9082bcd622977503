/*
 * Sends one chat question from the assistant screen and writes the reply into the shared line
 * list. A question matched by openIntent becomes a navigation with a short confirmation line. Any
 * other question adds a user line and an empty pending assistant line, marks the session busy, and
 * moves the rest of the work to AiChatSession.scope. There, optional web research grounds the
 * prompt, then agent mode, streaming chat and a plain chat call are tried in turn, all writing
 * into one StringBuilder. Every exit clears session.busy and calls persistChat, so the busy flag
 * is what keeps sends from overlapping.
 */
package com.pelbevex.erp.feature.ai

import android.content.SharedPreferences
import android.os.Handler
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
        persistChat(lines, session, conversations, prefs)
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
            replaceLine(lines, assistantId) { it.copy(text = "أبحث في الويب…") }
            val plan = web.decide(t, true)
            // A blocked plan ends the run with the reason as the final answer, and no model is
            // called.
            if (plan.blockedReason != null) {
                replaceLine(lines, assistantId) { it.copy(text = plan.blockedReason ?: "", done = true) }
                session.busy = false
                persistChat(lines, session, conversations, prefs)
                return@launch
            }
            // A research failure becomes null through getOrNull, and a bundle with no sources is
            // handled the same way.
            val bundle = withContext(Dispatchers.IO) { researchBundle(web, t, plan) }.getOrNull()
            if (bundle == null || bundle.sources.isEmpty()) {
                replaceLine(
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
                persistChat(lines, session, conversations, prefs)
                return@launch
            }
            prompt = bundle.toGroundedPrompt()
            // Only the first five sources are listed, and a blank title falls back to the host,
            // giving lines like "1. host — url". The block is appended only to a non-empty answer.
            val shown = bundle.sources.take(5).mapIndexed { i, source ->
                (i + 1).toString() + ". " + source.title.ifBlank { source.host } + " — " + source.url
            }
            sources = "\n\n**المصادر**\n" + shown.joinToString("\n")
            replaceLine(lines, assistantId) { it.copy(text = "") }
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
                replaceLine(lines, assistantId) {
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
                    streamResult(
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
        replaceLine(lines, assistantId) {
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
        persistChat(lines, session, conversations, prefs)
    }
}
