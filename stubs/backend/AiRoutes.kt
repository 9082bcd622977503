/*
 * Backend stand-in (stubs/backend): the AI assistant calls. No model runs here: each answer is
 * composed from the request itself (the question, the page it came from and the ERP context the app
 * sent), and conversation-action drafts are stored per conversation. Speech: text-to-speech answers
 * a silent WAV as long as the text would take to read; transcription is refused (no speech model).
 */
package com.pelbevex.stubs.backend

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class AiRoutes(private val server: BackendServer) {
    fun register() = with(server) {
        for (kind in listOf("local", "private")) {
            route("POST", "/api/v1/ai/$kind/chat") { call -> call.user; answer(call, kind) }
            route("POST", "/api/v1/ai/$kind/chat/stream") { call -> call.user; stream(answer(call, kind)) }
        }
        route("POST", "/api/v1/ai/livetalk/stream") { call -> call.user; stream(answer(call, "livetalk")) }
        route("POST", "/api/v1/ai/livetalk/warm") { call -> call.user; JSONObject().put("ready", true).put("model", MODEL).put("message", "") }
        route("POST", "/api/v1/ai/livetalk/speak") { call ->
            call.user
            val text = call.body.str("text").ifBlank { throw HttpError(400, "لا يوجد نص.") }
            val seconds = (text.length / (14.0 * call.body.optDouble("speed", 1.0).coerceIn(0.5, 2.0))).coerceIn(0.3, 60.0)
            JSONObject().put("audio", Base64.getEncoder().encodeToString(silentWav(seconds))).put("engine", "stand-in (silent)")
        }
        route("POST", "/api/v1/ai/livetalk/transcribe") { throw HttpError(503, "لا يوجد نموذج تفريغ صوتي على خادم التطوير المحلي.") }
        route("POST", "/api/v1/ai/live/turn") { call ->
            call.user
            // Nothing is matched without a model; the app then answers on the device.
            JSONObject().put("matched", false).put("speech", "").put("intent", "answer").put("message", call.body.str("message"))
        }
        route("GET", "/api/v1/ai/models") { call ->
            call.user
            JSONObject().put("models", JSONArray().put(JSONObject().put("id", MODEL).put("name", "PELBEVEX stand-in").put("note", "يركّب الرد من الطلب، بلا نموذج لغوي")))
        }
        route("GET", "/api/v1/ai/conversation-actions/active") { call ->
            JSONArray(drafts(call).objects().filter { it.str("conversationId") == call.query["conversationId"] && it.str("status") == "draft" })
        }
        route("POST", "/api/v1/ai/conversation-actions/turn") { call ->
            val all = drafts(call)
            val draft = all.objects().firstOrNull { it.str("draftId") == call.body.str("draftId") }
                ?: JSONObject().put("draftId", server.nextId("draft")).put("conversationId", call.body.str("conversationId"))
                    .put("deviceId", call.deviceId).put("status", "draft").put("state", "collecting").put("stage", 0).put("createdAt", now()).also { all.put(it) }
            val message = call.body.str("message")
            draft.put("stage", draft.optInt("stage") + 1).put("action", call.body.str("currentModule")).put("displayName", call.body.str("currentPage"))
                .put("preview", (draft.str("preview").split("\n").filter { it.isNotBlank() } + message).joinToString("\n"))
            JSONObject().put("message", "سجلت: $message").put("draftId", draft.str("draftId")).put("status", draft.str("status"))
                .put("state", draft.str("state")).put("stage", draft.optInt("stage")).put("preview", draft.str("preview"))
                .put("readyForApproval", false).put("requiresExplicitApproval", true).put("activeDrafts", JSONArray().put(draft))
        }
    }

    private fun drafts(call: Call): JSONArray {
        val all = server.area("aiDrafts")
        return all.optJSONArray(call.tenant) ?: JSONArray().also { all.put(call.tenant, it) }
    }

    /** The reply: the question restated with what the request says about where it was asked and what the ERP sent. */
    private fun answer(call: Call, kind: String): JSONObject {
        val b = call.body
        val question = b.str("message").ifBlank { throw HttpError(400, "اكتب سؤالك.") }
        val where = listOf(b.str("currentModule"), b.str("currentPage")).filter { it.isNotBlank() }.joinToString(" / ")
        val context = b.opt("localErpContext")?.toString().orEmpty().takeIf { it.isNotBlank() && it != "null" }
        val history = (b.optJSONArray("history") ?: JSONArray()).length()
        val text = buildString {
            append("سؤالك: «").append(question).append("»")
            if (where.isNotBlank()) append("\nمن: ").append(where)
            if (context != null) append("\nبيانات أرسلها التطبيق: ").append(context.take(400))
            if (history > 0) append("\n(في المحادثة $history رسائل سابقة)")
            append("\nخادم التطوير المحلي لا يشغّل نموذجًا لغويًا.")
        }
        return JSONObject().put("conversationId", b.str("conversationId").ifBlank { server.nextId("conversation") }).put("message", text)
            .put("provider", b.str("provider").ifBlank { "pelbevex-$kind" }).put("model", MODEL).put("tools", JSONArray())
            .put("privateRoute", kind != "local").put("requiresApproval", false).put("suggestedActions", JSONArray())
            .put("navigationRoute", JSONObject.NULL).put("sources", JSONArray())
    }

    private fun stream(reply: JSONObject): Ndjson {
        val words = reply.str("message").split(" ")
        val events = mutableListOf(JSONObject().put("type", "model").put("model", MODEL))
        words.forEachIndexed { i, w -> events += JSONObject().put("type", "delta").put("text", if (i == 0) w else " $w") }
        events += JSONObject().put("type", "done").put("model", MODEL).put("message", reply.str("message")).put("firstTokenMs", 0)
        return Ndjson(events)
    }

    private fun silentWav(seconds: Double): ByteArray {
        val samples = (16_000 * seconds).toInt()
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray()); put("fmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(16_000); putInt(32_000); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
        }
        return ByteArrayOutputStream().apply { write(header.array()); write(ByteArray(samples * 2)) }.toByteArray()
    }

    companion object {
        const val MODEL = "pelbevex-stand-in"
    }
}
