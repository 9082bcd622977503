/*
 * Wraps four server calls for live voice chat: warming the model, speech synthesis, speech
 * recognition and a streamed text reply. Each call builds a JSON body and posts it through the
 * shared clients with its own read timeout. It treats only a 2xx status as success. Failures
 * become values instead of exceptions: warm returns a not-ready Warm, and the other calls return a
 * failed kotlin.Result. Cancellation is always rethrown. The stream call keeps its running answer
 * and metadata in locals that its event callback updates.
 */
package com.pelbevex.erp.ai

import android.util.Base64
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.RealtimeStreamingApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.AuthRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * عميل المحادثة الصوتية المباشرة (LiveTalk).
 *
 * - [warm] يوقظ النموذج على الخادم.
 * - [speak] يحوّل النص إلى صوت عبر الخادم.
 * - [transcribe] يحوّل الصوت إلى نص عبر الخادم.
 * - [stream] يبث الرد من نموذج الاستدلال كنصوص تراكمية (NDJSON).
 */
class PelbevexLiveTalkClient(
    private val api: ApiClient,
    private val streaming: RealtimeStreamingApiClient,
    private val device: DeviceIdentity,
    private val auth: AuthRepository,
) {
    /**
     * Result below shadows kotlin.Result inside this class, which is why the standard type is
     * written with its package everywhere here.
     */
    data class Warm(val ready: Boolean, val model: String, val message: String)
    data class Spoken(val wav: ByteArray, val engine: String)
    data class Heard(val text: String, val ms: Long, val engine: String)
    data class Result(val message: String, val model: String, val firstTokenMs: Long?)

    /** إيقاظ النموذج مبكراً؛ الأخطاء تُعاد في رسالة النتيجة. */
    suspend fun warm(): Warm = try {
        /**
         * The long 95 s read timeout gives the server time to prepare the model before it answers.
         */
        val response = api.postWithReadTimeout(
            path = "/api/v1/ai/livetalk/warm",
            json = JSONObject(),
            readTimeoutMs = 95_000,
        )
        /**
         * Ready needs both a 2xx status and a true "ready" field, so an error response that says
         * ready still counts as not ready.
         */
        Warm(
            ready = response.status in 200..299 && response.body.optBoolean("ready"),
            model = response.body.optString("model"),
            message = response.body.optString("message"),
        )
    } catch (error: CancellationException) {
        // Cancellation is caught before Throwable so it propagates instead of turning into a
        // not-ready result.
        throw error
    } catch (error: Throwable) {
        // Falls back to a fixed message when the exception carries none.
        Warm(false, "", error.message ?: "الخادم غير متاح")
    }

    /** يحوّل النص إلى صوت WAV عبر الخادم. */
    suspend fun speak(text: String, speed: Float = 1.0f): kotlin.Result<Spoken> = try {
        val request = JSONObject()
            .put("text", text)
            .put("speed", speed)
        val response = api.postWithReadTimeout(
            path = "/api/v1/ai/livetalk/speak",
            json = request,
            readTimeoutMs = 12_000,
        )
        // A non-2xx status raises an IOException with the server's message, or text such as "HTTP
        // 503" when that message is blank; the catch below wraps it as a failure.
        if (response.status !in 200..299) {
            throw IOException(response.body.optString("message").ifBlank { "HTTP ${response.status}" })
        }
        // A missing "audio" field reads as an empty string and decodes to zero bytes. The size
        // check then rejects it, along with any payload under 64 bytes.
        val wav = Base64.decode(response.body.optString("audio"), Base64.DEFAULT)
        if (wav.size < 64) throw IOException("لم يصل صوت من الخادم")
        kotlin.Result.success(Spoken(wav = wav, engine = response.body.optString("engine", "PELBEVEX")))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        kotlin.Result.failure(error)
    }

    /** يحوّل الصوت (PCM 16-bit little-endian) إلى نص عبر الخادم. */
    suspend fun transcribe(pcm: ShortArray, sampleRate: Int): kotlin.Result<Heard> = try {
        // Packs each sample low byte first. For sample -2 (0xFFFE), the bytes are 0xFE then 0xFF.
        val bytes = ByteArray(pcm.size * 2)
        for (i in pcm.indices) {
            val s = pcm[i].toInt()
            bytes[i * 2] = (s and 0xFF).toByte()
            bytes[i * 2 + 1] = ((s shr 8) and 0xFF).toByte()
        }
        val request = JSONObject()
            .put("audio", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("sampleRate", sampleRate)
        // The 6 s read timeout makes a slow recognition fail quickly as a failed result.
        val response = api.postWithReadTimeout(
            path = "/api/v1/ai/livetalk/transcribe",
            json = request,
            readTimeoutMs = 6_000,
        )
        if (response.status !in 200..299) {
            throw IOException(response.body.optString("message").ifBlank { "HTTP ${response.status}" })
        }
        // The text is trimmed, so a whitespace-only reply yields an empty string that callers must
        // handle.
        kotlin.Result.success(
            Heard(
                text = response.body.optString("text").trim(),
                ms = response.body.optLong("ms"),
                engine = response.body.optString("engine", "Whisper"),
            ),
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        kotlin.Result.failure(error)
    }

    /** يبث الرد من نموذج الاستدلال؛ [onDelta] يُستدعى بكل كتلة نص جديدة. */
    suspend fun stream(
        conversationId: String,
        message: String,
        history: List<AiHistoryMessage>,
        onDelta: (String) -> Unit,
    ): kotlin.Result<Result> = try {
        // Uses the cached session user first and asks the repository only when none is cached. If
        // both give nothing, company and user names are sent as JSON null.
        val user = auth.cachedSessionUser() ?: auth.currentUser().getOrNull()
        val request = JSONObject()
            .put("conversationId", conversationId)
            .put("message", message)
            .put("deviceId", device.deviceId)
            .put("companyName", user?.companyName ?: JSONObject.NULL)
            .put("userName", user?.fullName ?: JSONObject.NULL)
            .put(
                "history",
                JSONArray().apply {
                    // Sends only the final 10 history items in their original order; a list of 15
                    // drops the first 5.
                    history.takeLast(10).forEach { item ->
                        put(JSONObject().put("role", item.role).put("content", item.content))
                    }
                },
            )

        // State filled by the event callback during postNdjsonStream and checked after the call
        // returns.
        val answer = StringBuilder()
        var model = ""
        var firstTokenMs: Long? = null
        var finished = false
        streaming.postNdjsonStream(
            path = "/api/v1/ai/livetalk/stream",
            body = request,
            firstEventTimeoutMs = 30_000,
            idleTimeoutMs = 60_000,
        ) { event ->
            when (event.optString("type")) {
                "model" -> model = event.optString("model")
                "delta" -> {
                    // Empty deltas are skipped, so onDelta sees only non-empty chunks and answer
                    // holds exactly their concatenation.
                    val delta = event.optString("text")
                    if (delta.isNotEmpty()) {
                        answer.append(delta)
                        onDelta(delta)
                    }
                }
                "done" -> {
                    finished = true
                    // The done event may replace the model name from an earlier "model" event. A
                    // missing or negative firstTokenMs becomes null, while 0 is kept.
                    model = event.optString("model", model)
                    firstTokenMs = event.optLong("firstTokenMs", -1L).takeIf { it >= 0 }
                }
                "error" -> throw IOException(
                    event.optString("message").ifBlank { "تعذر تشغيل النموذج على الخادم" },
                )
            }
        }
        // An "error" event throws from inside the callback and ends as a failure. A stream that
        // ends without "done", or with only blank text, fails here too.
        if (!finished || answer.isBlank()) {
            throw IOException("لم يصل رد من نموذج الخادم")
        }
        kotlin.Result.success(Result(answer.toString(), model, firstTokenMs))
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        kotlin.Result.failure(error)
    }
}
