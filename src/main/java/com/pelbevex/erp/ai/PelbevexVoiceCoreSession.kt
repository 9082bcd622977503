/*
 * Runs one voice conversation over a websocket: it opens and authenticates the socket, performs a
 * session handshake, streams microphone audio in the background and turns each committed user turn
 * into a suspended call that finishes when the server replies. A connect step fixes the endpoint
 * and token and waits for the server's ready event. Speech-start marks a turn id that later audio
 * chunks and the next commit share. Replies are matched to callers through a pending map keyed by
 * response id. A socket drop fails every pending turn and starts a bounded reconnect loop, and
 * close ends everything for good.
 */
package com.pelbevex.erp.ai

import android.os.SystemClock
import android.util.Base64
import android.util.Log
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.ApiEndpointResolver
import com.pelbevex.erp.core.network.EndpointPolicy
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.SettingsRepository
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/** Dedicated websocket session for native PELBEVEX Voice Core: VAD events, audio chunks and turns. */
class PelbevexVoiceCoreSession(
    private val settings: SettingsRepository,
    private val tokens: TokenVault,
    private val endpointResolver: ApiEndpointResolver,
    private val apiClient: ApiClient,
    private val device: DeviceIdentity,
    private val authRepository: AuthRepository,
    val sessionId: String,
    val conversationId: String,
    private val onConnectionState: (String) -> Unit,
) {
    /**
     * One-way flag: once set, connecting throws, audio and events are dropped, and the worker
     * loops exit.
     */
    private val closed = AtomicBoolean(false)
    private val connecting = AtomicBoolean(false)
    private val connected = AtomicBoolean(false)
    /**
     * Keyed by responseId; every server reply event is routed through this map, so an entry must
     * exist before its commit is sent.
     */
    private val pending = ConcurrentHashMap<String, PendingTurn>()
    /**
     * Shared across turns, so sequence numbers keep rising over the whole session and restart only
     * with a new instance.
     */
    private val audioSequence = AtomicLong(0)
    /**
     * Bounded so a stalled socket cannot build up memory; if each chunk is the advertised 20 ms,
     * 24 packets hold about 480 ms of audio.
     */
    private val audioQueue = ArrayBlockingQueue<AudioPacket>(24)
    /**
     * Single-thread executors keep control events, and separately audio chunks, in the order they
     * were submitted.
     */
    private val eventExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "PELBEVEX-VoiceCore-Events").apply { isDaemon = true } }
    private val audioExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "PELBEVEX-VoiceCore-Audio").apply { isDaemon = true } }

    @Volatile private var socket: Rfc6455Socket? = null
    /**
     * Replaced on every connect attempt so a session.ready from the server releases only the
     * handshake currently waiting.
     */
    @Volatile private var readyLatch: CountDownLatch? = null
    /**
     * Non-null from speech start until the next streamTurn or close; audio offered while it is
     * null is discarded.
     */
    @Volatile private var activeVadTurnId: String? = null
    /**
     * Written only after a socket opens, so reconnects can reuse the last working endpoint and
     * token without resolving them again.
     */
    @Volatile private var cachedWsUri: URI? = null
    @Volatile private var cachedAccessToken: String? = null
    /**
     * Keeps at most one reconnect thread alive at a time.
     */
    @Volatile private var reconnectWorkerRunning = false
    private val connectionLock = Any()

    /**
     * Needs both the flag and an open socket, because the flag can be stale after a drop.
     */
    val isConnected: Boolean get() = connected.get() && socket?.isOpen() == true

    /**
     * Only this entry point starts the audio sender; it resolves a fresh endpoint instead of using
     * the cache.
     */
    suspend fun connect() = withContext(Dispatchers.IO) {
        connectBlocking(resolveFreshEndpoint = true)
        startAudioSenderIfNeeded()
    }

    /**
     * Idempotent: while a turn is open it returns the same id and sends no second vad.start.
     */
    fun beginUserSpeech(): String {
        val existing = activeVadTurnId
        if (!existing.isNullOrBlank()) return existing
        // Dashes removed, giving a 32-character hex id, the same form used for response ids.
        val turnId = UUID.randomUUID().toString().replace("-", "")
        activeVadTurnId = turnId
        sendNonBlocking(
            JSONObject()
                .put("type", "vad.start")
                .put("sessionId", sessionId)
                .put("turnId", turnId)
                .put("atMs", SystemClock.elapsedRealtime())
        )
        return turnId
    }

    /**
     * Does not clear the turn id, so audio and the following streamTurn still attach to this turn.
     */
    fun endUserSpeech() {
        val turnId = activeVadTurnId ?: return
        sendNonBlocking(
            JSONObject()
                .put("type", "vad.end")
                .put("sessionId", sessionId)
                .put("turnId", turnId)
                .put("atMs", SystemClock.elapsedRealtime())
        )
    }

    fun offerAudioChunk(pcm: ShortArray, count: Int = pcm.size) {
        if (closed.get() || !isConnected) return
        val turnId = activeVadTurnId ?: return
        // Clamps the count, so a count of 500 on a 320-sample buffer sends 320 and a negative
        // count sends nothing.
        val safeCount = count.coerceIn(0, pcm.size)
        if (safeCount == 0) return
        val sequence = audioSequence.incrementAndGet()
        // The caller's buffer is copied because it may be refilled before the sender thread
        // encodes this packet.
        val copy = if (safeCount == pcm.size) pcm.copyOf() else pcm.copyOf(safeCount)
        val packet = AudioPacket(turnId, sequence, copy)
        // When the queue is full the oldest packet is dropped to make room, favouring fresh audio
        // over old.
        if (!audioQueue.offer(packet)) {
            audioQueue.poll()
            audioQueue.offer(packet)
        }
    }

    /**
     * Sends user.commit for the current turn and suspends until assistant.done, an error event, a
     * socket drop or the timeout; deltas go to onDelta as they arrive.
     */
    suspend fun streamTurn(
        request: AiRequest,
        onDelta: (String) -> Unit,
    ): Result<AiResponse> {
        // Reuses the open VAD turn id so the server can tie the commit to the audio it received;
        // otherwise a new id is made for text-only turns.
        val turnId = activeVadTurnId.takeIf { !it.isNullOrBlank() }
            ?: UUID.randomUUID().toString().replace("-", "")
        activeVadTurnId = null
        val responseId = UUID.randomUUID().toString().replace("-", "")
        val deferred = CompletableDeferred<AiResponse>()
        val turn = PendingTurn(turnId, responseId, deferred, onDelta)
        // Registered before connecting and sending, so a fast reply cannot arrive before its entry
        // exists.
        pending[responseId] = turn
        return try {
            ensureConnected()
            val event = JSONObject()
                .put("type", "user.commit")
                .put("sessionId", sessionId)
                .put("turnId", turnId)
                .put("responseId", responseId)
                .put("request", buildAiRequestJson(request))
            withContext(Dispatchers.IO) {
                socket?.sendText(event.toString())
                    ?: throw PelbevexVoiceCoreUnavailableException("PELBEVEX Voice Core is not connected")
            }
            // A timeout after 45 s throws TimeoutCancellationException, which is caught first
            // below and returned as a failure.
            Result.success(withTimeout(45_000) { deferred.await() })
        } catch (timeout: TimeoutCancellationException) {
            cancelResponse(responseId, "timeout")
            Result.failure(IOException("PELBEVEX Voice Core reply timed out", timeout))
        } catch (cancelled: CancellationException) {
            // Tells the server to stop generating before the cancellation propagates to the
            // caller.
            cancelResponse(responseId, "client-cancel")
            throw cancelled
        } catch (error: Throwable) {
            Result.failure(error)
        } finally {
            // Always removed, so late events for this response id find no entry and are ignored.
            pending.remove(responseId)
        }
    }

    /**
     * Sends a cancel for every outstanding response and cancels each waiting caller.
     */
    fun cancelActiveResponse(reason: String = "barge-in") {
        pending.values.forEach { cancelResponse(it.responseId, reason) }
    }

    fun close() {
        if (!closed.compareAndSet(false, true)) return
        activeVadTurnId = null
        // Waiting streamTurn callers wake with a cancellation instead of waiting out their
        // timeout.
        pending.values.forEach { it.deferred.completeExceptionally(CancellationException("PELBEVEX Voice Core session closed")) }
        pending.clear()
        audioQueue.clear()
        // Best-effort goodbye; any failure is ignored because the socket is being closed anyway.
        runCatching { socket?.sendText(JSONObject().put("type", "session.end").put("sessionId", sessionId).toString()) }
        runCatching { socket?.close() }
        socket = null
        connected.set(false)
        // shutdownNow interrupts the audio thread, which ends its loop through the
        // InterruptedException branch.
        eventExecutor.shutdownNow()
        audioExecutor.shutdownNow()
        onConnectionState("closed")
    }

    /**
     * Fast path; an unconnected session pays a full endpoint resolution and handshake on the
     * caller's IO thread.
     */
    private suspend fun ensureConnected() {
        if (isConnected) return
        withContext(Dispatchers.IO) { connectBlocking(resolveFreshEndpoint = true) }
    }

    /**
     * Opens the socket, sends session.start and blocks up to 3.5 s for session.ready; throws if
     * the session is closed, the handshake times out or another connect does not finish within 4
     * s.
     */
    private fun connectBlocking(resolveFreshEndpoint: Boolean) {
        if (closed.get()) throw PelbevexVoiceCoreUnavailableException("Voice Core session is closed")
        synchronized(connectionLock) {
        if (isConnected) return
        if (!connecting.compareAndSet(false, true)) {
            // Polls every 40 ms for up to 4 s, about 100 checks, and returns once another attempt
            // has connected.
            val deadline = System.currentTimeMillis() + 4_000
            while (!isConnected && System.currentTimeMillis() < deadline && !closed.get()) Thread.sleep(40)
            if (!isConnected) throw PelbevexVoiceCoreUnavailableException("PELBEVEX Voice Core reconnect is still in progress")
            return
        }
        try {
            onConnectionState(if (cachedWsUri == null) "connecting" else "reconnecting")
            // Only reconnects pass false; the cache is used only when both URI and token are
            // present.
            val (uri, token) = if (!resolveFreshEndpoint && cachedWsUri != null && !cachedAccessToken.isNullOrBlank()) {
                cachedWsUri!! to cachedAccessToken!!
            } else resolveEndpointBlocking()
            // Created and published before the socket opens, so a session.ready that comes right
            // after session.start is not missed.
            val latch = CountDownLatch(1)
            readyLatch = latch
            val ws = Rfc6455Socket.connect(
                uri,
                mapOf("Authorization" to "Bearer $token"),
                { handleServerMessage(it) },
                { handleSocketClosed(it) },
            )
            socket = ws
            if (closed.get()) {
                runCatching { ws.close() }
                socket = null
                throw PelbevexVoiceCoreUnavailableException("Voice Core session is closed")
            }
            cachedWsUri = uri
            cachedAccessToken = token
            val start = JSONObject()
                .put("type", "session.start")
                .put("sessionId", sessionId)
                .put("conversationId", conversationId)
                .put("platform", "Android")
                .put("deviceId", device.deviceId)
                .put("audio", JSONObject().put("format", "pcm_s16le").put("sampleRate", 16_000).put("channels", 1).put("chunkMs", 20))
            ws.sendText(start.toString())
            if (!latch.await(3_500, TimeUnit.MILLISECONDS)) {
                runCatching { ws.close() }
                connected.set(false)
                throw PelbevexVoiceCoreUnavailableException("PELBEVEX Voice Core session handshake timed out")
            }
            // Set only after session.ready, so turns and audio are not sent before the handshake.
            connected.set(true)
            onConnectionState("connected")
        } finally {
            // Cleared on every path so a failed attempt does not block later connects.
            connecting.set(false)
        }
        }
    }

    /**
     * Returns the websocket URI and bearer token, failing when the resolved API is blank, not
     * accepted by EndpointPolicy.isLanUrl, or no token is stored.
     */
    private fun resolveEndpointBlocking(): Pair<URI, String> {
        var resolvedBase: String? = null
        var resolveError: Throwable? = null
        val latch = CountDownLatch(1)
        // Blocks the calling thread until the suspending resolver finishes; a resolver error is
        // rethrown below.
        runBlocking {
            runCatching { endpointResolver.resolveForRequest(settings.baseUrl()) }
                .onSuccess { resolvedBase = it }
                .onFailure { resolveError = it }
                .also { latch.countDown() }
        }
        latch.await()
        resolveError?.let { throw it }
        val base = resolvedBase?.trim() ?: ""
        if (base.isBlank() || !EndpointPolicy.isLanUrl(base)) {
            throw PelbevexVoiceCoreUnavailableException("PELBEVEX Voice Core requires the authenticated local PELBEVEX API")
        }
        val token = tokens.accessToken()?.takeIf { it.isNotBlank() }
            ?: throw PelbevexVoiceCoreUnavailableException("PELBEVEX session token is unavailable")
        val wsUri = toVoiceCoreUri(base)
        // If building the pair fails, it calls the auth endpoint and reads the token again before
        // rethrowing the first error.
        return runCatching { wsUri to token }.getOrElse { original ->
            // Touch the auth endpoint so a refreshed token can be picked up before giving up.
            runCatching { runBlocking { apiClient.get("/api/v1/auth/me", true) } }
            tokens.accessToken()?.takeIf { it.isNotBlank() }?.let { toVoiceCoreUri(base) to it } ?: throw original
        }
    }

    private fun toVoiceCoreUri(base: String): URI {
        val trimmed = base.trimEnd('/')
        val ws = when {
            trimmed.startsWith("https://", ignoreCase = true) -> "wss://" + trimmed.substring(8)
            trimmed.startsWith("http://", ignoreCase = true) -> "ws://" + trimmed.substring(7)
            else -> throw PelbevexVoiceCoreUnavailableException("Invalid PELBEVEX API URL")
        }
        return URI("$ws/api/v1/ai/realtime-conversation/ws")
    }

    /**
     * Each call submits another loop to the single audio thread, and a loop runs until close.
     */
    private fun startAudioSenderIfNeeded() {
        audioExecutor.submit {
            while (!closed.get()) {
                try {
                    // The 500 ms poll timeout lets the loop notice close without waiting for
                    // audio.
                    val packet = audioQueue.poll(500, TimeUnit.MILLISECONDS) ?: continue
                    val ws = socket
                    // A packet taken while disconnected is discarded, not queued again.
                    if (!isConnected || ws == null) continue
                    // Two little-endian bytes per sample, so a 320-sample chunk becomes 640 bytes
                    // and 856 Base64 characters.
                    val bytes = ByteBuffer.allocate(packet.pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).also { buf ->
                        packet.pcm.forEach { buf.putShort(it) }
                    }.array()
                    val event = JSONObject()
                        .put("type", "audio.chunk")
                        .put("sessionId", sessionId)
                        .put("turnId", packet.turnId)
                        .put("audioSequence", packet.sequence)
                        .put("format", "pcm_s16le")
                        .put("sampleRate", 16_000)
                        .put("channels", 1)
                        .put("pcm16", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    ws.sendText(event.toString())
                } catch (_: InterruptedException) {
                    break
                } catch (t: Throwable) {
                    // A failed send loses only that chunk; the loop keeps running.
                    Log.d("PELBEVEX-VoiceCore", "audio-chunk dropped: ${t::class.java.simpleName}")
                }
            }
        }
    }

    /**
     * Returns at once; sending happens on the event thread, and the event is dropped if the socket
     * is down by then.
     */
    private fun sendNonBlocking(event: JSONObject) {
        if (closed.get()) return
        runCatching {
            // The outer runCatching absorbs the rejection thrown when the executor has already
            // been shut down.
            eventExecutor.submit {
                runCatching {
                    val ws = socket
                    if (ws != null && isConnected) ws.sendText(event.toString())
                }
            }
        }
    }

    /**
     * Works even when the response id is unknown, sending a null turnId; the local deferred is
     * cancelled only if the entry exists.
     */
    private fun cancelResponse(responseId: String, reason: String) {
        val turn = pending[responseId]
        sendNonBlocking(
            JSONObject()
                .put("type", "response.cancel")
                .put("sessionId", sessionId)
                .put("turnId", turn?.turnId ?: JSONObject.NULL)
                .put("responseId", responseId)
                .put("reason", reason)
        )
        turn?.deferred?.cancel(CancellationException("Voice response cancelled: $reason"))
    }

    /**
     * Malformed JSON and unknown event types are ignored, and events naming a response id with no
     * pending entry do nothing.
     */
    private fun handleServerMessage(text: String) {
        val event = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (event.optString("type")) {
            "session.ready" -> readyLatch?.countDown()
            "turn.accepted" -> pending[event.optString("responseId")]?.accepted = true
            "assistant.delta" -> {
                val responseId = event.optString("responseId")
                val delta = event.optString("text")
                if (delta.isNotEmpty()) pending[responseId]?.onDelta?.invoke(delta)
            }
            "assistant.done" -> {
                val responseId = event.optString("responseId")
                val response = event.optJSONObject("response") ?: JSONObject()
                // Completes only once, so a repeated done event cannot replace the first response.
                pending[responseId]?.takeIf { !it.deferred.isCompleted }?.deferred?.complete(AiResponse.fromJson(response))
            }
            "response.cancelled" -> {
                val responseId = event.optString("responseId")
                pending[responseId]?.deferred?.cancel(CancellationException("PELBEVEX Voice Core response was interrupted"))
            }
            "turn.duplicate" -> {
                val responseId = event.optString("responseId")
                // Fails the caller with the uncertain-turn error, so it is not retried as if never
                // run.
                pending[responseId]?.deferred?.completeExceptionally(
                    PelbevexVoiceCoreTurnUncertainException("PELBEVEX Voice Core ignored a duplicate turn to prevent repeated execution"),
                )
            }
            "error" -> {
                val responseId = event.optString("responseId")
                val message = event.optString("message").ifBlank { "PELBEVEX Voice Core error" }
                // Errors without a response id are only logged, and no caller fails.
                if (responseId.isNotBlank()) pending[responseId]?.deferred?.completeExceptionally(IOException(message))
                else Log.w("PELBEVEX-VoiceCore", "server error: $message")
            }
        }
    }

    /**
     * Ignored after close; otherwise it fails every pending turn and hands recovery to the
     * reconnect worker.
     */
    private fun handleSocketClosed(cause: Throwable?) {
        if (closed.get()) return
        connected.set(false)
        socket = null
        val activeTurns = pending.values.toList()
        activeTurns.forEach { turn ->
            val error = if (turn.accepted) {
                PelbevexVoiceCoreTurnUncertainException(
                    "انقطع Voice Core بعد قبول الدور؛ لم تتم إعادة إرساله تلقائيًا لمنع تكرار أي أداة ERP.",
                )
            } else {
                PelbevexVoiceCoreUnavailableException("انقطع PELBEVEX Voice Core قبل قبول الدور")
            }
            turn.deferred.completeExceptionally(error)
        }
        onConnectionState("reconnecting")
        scheduleReconnect()
        cause?.let { Log.d("PELBEVEX-VoiceCore", "socket closed: ${it::class.java.simpleName}") }
    }

    /**
     * Tries three times after 300, 750 and 1500 ms, 2.55 s of sleep in all, and reports
     * disconnected if none works.
     */
    private fun scheduleReconnect() {
        if (closed.get() || reconnectWorkerRunning) return
        reconnectWorkerRunning = true
        Thread {
            try {
                // Three bounded non-overlapping attempts with short delays.
                for (delay in longArrayOf(300, 750, 1_500)) {
                    if (closed.get() || isConnected) return@Thread
                    Thread.sleep(delay)
                    // Uses the cached endpoint and token; failures are swallowed and the next
                    // delay is tried.
                    runCatching { connectBlocking(resolveFreshEndpoint = false) }
                    if (isConnected) return@Thread
                }
                if (!closed.get() && !isConnected) onConnectionState("disconnected")
            } finally {
                reconnectWorkerRunning = false
            }
        }.apply { isDaemon = true; name = "PELBEVEX-VoiceCore-Reconnect" }.start()
    }

    /**
     * Builds the request object; user fields fall back to JSON null, empty arrays or false when no
     * user is found.
     */
    private suspend fun buildAiRequestJson(request: AiRequest): JSONObject {
        // The cached user is used first; otherwise currentUser is called, which may suspend, and
        // its failure becomes null.
        val user = authRepository.cachedSessionUser() ?: authRepository.currentUser().getOrNull()
        return JSONObject()
            .put("conversationId", request.conversationId)
            .put("message", request.message)
            .put("tenantId", request.tenantId ?: user?.tenantId ?: JSONObject.NULL)
            .put("userId", user?.id ?: JSONObject.NULL)
            .put("roles", JSONArray(user?.roles ?: emptyList<String>()))
            .put("permissions", JSONArray(user?.permissions ?: emptyList<String>()))
            .put("isSystemOwner", user?.isSystemOwner ?: false)
            .put("isTenantOwner", user?.isTenantOwner ?: false)
            .put("companyName", user?.companyName ?: JSONObject.NULL)
            .put("localErpContext", request.localErpContext ?: JSONObject.NULL)
            .put("deviceId", device.deviceId)
            .put("platform", "Android")
            .put("model", request.model ?: JSONObject.NULL)
            .put("provider", "pelbevex-native-laptop")
            .put("reasoningLevel", request.reasoningLevel)
            .put("speed", request.speed)
            .put("currentModule", request.currentModule)
            .put("currentPage", request.currentPage)
            .put("containsAttachment", request.containsAttachment)
            .put(
                "history",
                JSONArray().apply {
                    // Only the last 12 history messages are sent, in their original order.
                    request.history.takeLast(12).forEach { message ->
                        put(JSONObject().put("role", message.role).put("content", message.content))
                    }
                },
            )
    }

    /**
     * Links one committed turn to the caller waiting for its reply; accepted is volatile because
     * socket events set it on another thread.
     */
    private data class PendingTurn(
        val turnId: String,
        val responseId: String,
        val deferred: CompletableDeferred<AiResponse>,
        val onDelta: (String) -> Unit,
        @Volatile var accepted: Boolean = false,
    )

    /**
     * Holds a private copy of the samples plus the turn and sequence they were captured under.
     */
    private data class AudioPacket(val turnId: String, val sequence: Long, val pcm: ShortArray)
}
