/*
 * Posts a JSON body to a server path and reads back a newline-delimited JSON stream, passing each
 * parsed event to a callback until a "done" event arrives. The public entry clamps both timeouts
 * and delegates to an internal routine that resolves the base URL and runs the request. That
 * routine retries at most once after an IOException on a LAN base, and at most once after a 401
 * that a token refresh resolves. Each retry re-enters the internal routine with its own flag
 * cleared, so the two retries can combine but neither can repeat. Cancelling the calling coroutine
 * disconnects the connection.
 */
package com.pelbevex.erp.core.network

import com.pelbevex.erp.core.security.TokenVault
import com.pelbevex.erp.data.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class RealtimeStreamingApiClient(
    private val settings: SettingsRepository,
    private val tokens: TokenVault,
    private val endpointResolver: ApiEndpointResolver,
    private val apiClient: ApiClient,
) {
    /**
     * Streams newline-delimited JSON events from [path], calling [onEvent]
     * for each event until a "done" event arrives.
     */
    suspend fun postNdjsonStream(
        path: String,
        body: JSONObject,
        firstEventTimeoutMs: Int = 10_000,
        idleTimeoutMs: Int = 30_000,
        onEvent: (JSONObject) -> Unit,
    ) = postNdjsonStreamInternal(
        path = path,
        body = body,
        firstEventTimeoutMs = firstEventTimeoutMs.coerceIn(2_000, 240_000),
        idleTimeoutMs = idleTimeoutMs.coerceIn(5_000, 120_000),
        allowRefresh = true,
        allowEndpointRetry = true,
        onEvent = onEvent,
    )

    /**
     * Timeouts arrive already clamped by postNdjsonStream; for example, a 500 ms first-event
     * timeout arrives as 2_000 and a 300_000 idle timeout arrives as 120_000.
     */
    private suspend fun postNdjsonStreamInternal(
        path: String,
        body: JSONObject,
        firstEventTimeoutMs: Int,
        idleTimeoutMs: Int,
        allowRefresh: Boolean,
        allowEndpointRetry: Boolean,
        onEvent: (JSONObject) -> Unit,
    ): Unit = withContext(Dispatchers.IO) {
        val configured = settings.baseUrl()
        // Each entry resolves the base URL again, so a retry can target a different base than the
        // attempt that failed.
        val base = endpointResolver.resolveForRequest(configured)
        try {
            executeStream(
                base,
                path,
                body,
                firstEventTimeoutMs,
                idleTimeoutMs,
                allowRefresh,
                allowEndpointRetry,
                onEvent,
            )
        } catch (error: IOException) {
            // Failures on a non-LAN base, and failures on the retry itself, are rethrown
            // unchanged.
            if (!allowEndpointRetry || !EndpointPolicy.isLanUrl(base)) {
                throw error
            }
            // The resolver learns that this base failed before the retry resolves a base again.
            // Events already delivered are not tracked, so the retry starts the stream from the
            // beginning.
            endpointResolver.recoverAfterNetworkFailure(base)
            postNdjsonStreamInternal(
                path,
                body,
                firstEventTimeoutMs,
                idleTimeoutMs,
                allowRefresh,
                allowEndpointRetry = false,
                onEvent,
            )
        }
    }

    private suspend fun executeStream(
        base: String,
        path: String,
        body: JSONObject,
        firstEventTimeoutMs: Int,
        idleTimeoutMs: Int,
        allowRefresh: Boolean,
        allowEndpointRetry: Boolean,
        onEvent: (JSONObject) -> Unit,
    ) {
        // A missing or blank token fails with 401 before any connection is opened.
        val accessToken = tokens.accessToken()?.takeIf { it.isNotBlank() }
            ?: throw ApiException(401, "الجلسة غير متاحة")
        // The path gets a leading slash if it lacks one, so "api/x" and "/api/x" both become base
        // + "/api/x".
        val url = URL(base + if (path.startsWith("/")) path else "/$path")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            // A LAN base gives up connecting after 2.5 s, and any other base after 12 s.
            connectTimeout = if (EndpointPolicy.isLanUrl(base)) 2_500 else 12_000
            // This read timeout covers the wait for the first event only; consumeNdjson replaces
            // it once a non-blank line arrives.
            readTimeout = firstEventTimeoutMs
            setRequestProperty("Accept", "application/x-ndjson")
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Cache-Control", "no-cache")
            setRequestProperty("Authorization", "Bearer $accessToken")
            doOutput = true
        }

        // The body is written and its stream closed before responseCode is read, and that read
        // sends the request.
        connection.outputStream.bufferedWriter(Charsets.UTF_8).use { it.write(body.toString()) }
        try {
            val code = connection.responseCode
            if (code == 401 && allowRefresh) {
                // The call counts as a refresh only if it succeeds and the vault then holds a
                // different token. Otherwise the 401 falls through to the error path below.
                val refreshed = runCatching { apiClient.get("/api/v1/auth/me", true) }.isSuccess
                val newToken = tokens.accessToken()
                if (refreshed && newToken != accessToken) {
                    connection.disconnect()
                    // The retry has refresh disabled, so a second 401 becomes an ApiException.
                    postNdjsonStreamInternal(
                        path,
                        body,
                        firstEventTimeoutMs,
                        idleTimeoutMs,
                        allowRefresh = false,
                        allowEndpointRetry,
                        onEvent,
                    )
                    return
                }
            }
            if (code !in 200..299) {
                val raw = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // The message is taken from "message", then from "code", and falls back to "HTTP
                // 401" (for example) when both are blank or the body is not JSON.
                val message = runCatching { JSONObject(raw).optString("message").ifBlank { JSONObject(raw).optString("code") } }
                    .getOrNull()
                    ?.ifBlank { "HTTP $code" }
                    ?: "HTTP $code"
                throw ApiException(code, message)
            }
            consumeNdjson(connection, idleTimeoutMs, onEvent)
        } finally {
            connection.disconnect()
        }
    }

    private suspend fun consumeNdjson(
        connection: HttpURLConnection,
        idleTimeoutMs: Int,
        onEvent: (JSONObject) -> Unit,
    ) = suspendCancellableCoroutine<Unit> { cont ->
        cont.invokeOnCancellation {
            runCatching { connection.disconnect() }
        }
        try {
            connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
                var done = false
                var readTimeoutSwitched = false
                // The loop ends on cancellation, at end of stream, or on a "done" event.
                while (cont.isActive) {
                    val line = reader.readLine() ?: break
                    if (line.isBlank()) continue
                    // After the first event, switch from the first-event timeout to the idle timeout.
                    if (!readTimeoutSwitched) {
                        readTimeoutSwitched = true
                        // With the defaults, the 10_000 ms wait for the first event becomes a
                        // 30_000 ms limit between later lines.
                        connection.readTimeout = idleTimeoutMs
                    }
                    // A malformed line throws here and surfaces through the catch below.
                    val event = JSONObject(line)
                    // The callback also receives "done" and "error" events before the loop acts on
                    // them.
                    onEvent(event)
                    when (event.optString("type")) {
                        "done" -> {
                            done = true
                            break
                        }
                        "error" -> throw IOException(event.optString("message").ifBlank { "Orvane streaming error" })
                    }
                }
                if (cont.isActive) {
                    // Reaching end of stream without "done" is an IOException, so the LAN retry
                    // applies to it.
                    if (!done) throw IOException("Orvane streaming connection ended before completion")
                    cont.resume(Unit)
                }
            }
        } catch (error: Throwable) {
            // Exceptions from the callback also arrive here. The isActive check keeps a cancelled
            // continuation from being resumed.
            if (cont.isActive) cont.resumeWithException(error)
        }
    }
}
