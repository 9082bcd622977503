/*
 * Sends an AI chat turn to a local service that is reachable only over the LAN, either as a single
 * POST or as an NDJSON stream. Both methods take the same path. They refuse a configured base URL
 * that is not on the LAN, resolve the current user, trim the history through
 * PelbevexChatContextPolicy and build the same JSON body. chat picks a read timeout from the module
 * and speed, while chatStream feeds each stream line into a running text and the onDelta callback
 * and then requires a done line. Every error becomes a failed Result, except cancellation, which
 * is rethrown.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.network.EndpointPolicy
import com.pelbevex.erp.core.network.RealtimeStreamingApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import com.pelbevex.erp.data.AuthRepository
import com.pelbevex.erp.data.SettingsRepository
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class PelbevexNativeAiProvider(
    private val api: ApiClient,
    private val streamingApi: RealtimeStreamingApiClient,
    private val device: DeviceIdentity,
    private val settings: SettingsRepository,
    private val authRepository: AuthRepository
) : AiProvider {

    override suspend fun chat(request: AiRequest): Result<AiResponse> = try {
        val configuredBaseUrl = settings.baseUrl().trim()
        // A blank setting passes this check. Only a non-blank URL that EndpointPolicy.isLanUrl
        // rejects throws, and the catch below turns that into Result.failure.
        if (configuredBaseUrl.isNotBlank() && !EndpointPolicy.isLanUrl(configuredBaseUrl)) {
            throw IOException("PELBEVEX Native-only mode refuses non-LAN AI endpoints")
        }

        // The cached session user is tried first. If currentUser() fails, getOrNull yields null
        // instead of aborting, so the request still goes out with null identity fields, empty role
        // lists and false owner flags.
        val currentUser = authRepository.cachedSessionUser() ?: authRepository.currentUser().getOrNull()
        // The request's own tenantId overrides the user's. JSONObject.NULL keeps the key in the
        // body as JSON null, because org.json drops a key that is put with a Kotlin null.
        val tenantId = request.tenantId ?: currentUser?.tenantId ?: JSONObject.NULL
        val userId = currentUser?.id ?: JSONObject.NULL
        val roleNames = currentUser?.roles ?: emptyList()
        val permissions = currentUser?.permissions ?: emptyList()
        val companyName = currentUser?.companyName ?: JSONObject.NULL
        val history = JSONArray()
        // Only the turns kept by the policy are sent, each as a role and content object.
        PelbevexChatContextPolicy.bounded(request.history).forEach { turn ->
            history.put(JSONObject().put("role", turn.role).put("content", turn.content))
        }

        // The body carries identity, device and UI context alongside the message. Comparing with
        // == true turns a missing user into false rather than null.
        val body = JSONObject()
            .put("conversationId", request.conversationId)
            .put("message", request.message)
            .put("tenantId", tenantId)
            .put("userId", userId)
            .put("roles", JSONArray(roleNames))
            .put("permissions", JSONArray(permissions))
            .put("isSystemOwner", currentUser?.isSystemOwner == true)
            .put("isTenantOwner", currentUser?.isTenantOwner == true)
            .put("companyName", companyName)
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
            .put("history", history)

        // Only fast turns get a custom read timeout. For example, a fast SmartAssistant turn with
        // an attachment gets 120000 even when reasoning is high, because the attachment is checked
        // first. A fast high-reasoning turn without an attachment gets 90000. Any other module or
        // speed yields null.
        val fastSmallTalkTimeoutMs: Int? = when {
            request.currentModule.startsWith("RealtimeVoice", ignoreCase = true) &&
                request.speed.equals("fast", ignoreCase = true) -> 20_000
            request.currentModule.startsWith("SmartAssistant", ignoreCase = true) &&
                request.speed.equals("fast", ignoreCase = true) -> when {
                request.containsAttachment -> 120_000
                request.reasoningLevel.equals("high", ignoreCase = true) -> 90_000
                else -> 45_000
            }
            else -> null
        }
        // When the value is null, the plain api.post runs with the ApiClient's default timeout.
        val result = if (fastSmallTalkTimeoutMs != null) {
            api.postWithReadTimeout("/api/v1/ai/local/chat", body, fastSmallTalkTimeoutMs)
        } else {
            api.post("/api/v1/ai/local/chat", body)
        }
        // Only the response body is parsed; a throw from AiResponse.fromJson is caught below as a
        // failure.
        Result.success(AiResponse.fromJson(result.body))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    /**
     * Opens the Laptop AI NDJSON stream, forwards every delta to [onDelta]
     * as it arrives, and resolves with the service's final answer once the
     * `done` line lands. The returned [Result] follows [chat]'s contract.
     *
     * The read timeout is derived from the requested speed tier: `fast`
     * uses 20s, every other speed uses 30s.
     */
    suspend fun chatStream(request: AiRequest, onDelta: (String) -> Unit): Result<AiResponse> = try {
        val configuredBaseUrl = settings.baseUrl().trim()
        if (configuredBaseUrl.isNotBlank() && !EndpointPolicy.isLanUrl(configuredBaseUrl)) {
            throw IOException("PELBEVEX Native-only mode refuses non-LAN AI endpoints")
        }

        // The user is resolved the same way as in chat.
        val currentUser = authRepository.cachedSessionUser() ?: authRepository.currentUser().getOrNull()
        val tenantId = request.tenantId ?: currentUser?.tenantId ?: JSONObject.NULL
        val userId = currentUser?.id ?: JSONObject.NULL
        val roleNames = currentUser?.roles ?: emptyList()
        val permissions = currentUser?.permissions ?: emptyList()
        val companyName = currentUser?.companyName ?: JSONObject.NULL
        val history = JSONArray()
        PelbevexChatContextPolicy.bounded(request.history).forEach { turn ->
            history.put(JSONObject().put("role", turn.role).put("content", turn.content))
        }

        // This body mirrors the one chat builds, so a field change belongs in both.
        val body = JSONObject()
            .put("conversationId", request.conversationId)
            .put("message", request.message)
            .put("tenantId", tenantId)
            .put("userId", userId)
            .put("roles", JSONArray(roleNames))
            .put("permissions", JSONArray(permissions))
            .put("isSystemOwner", currentUser?.isSystemOwner == true)
            .put("isTenantOwner", currentUser?.isTenantOwner == true)
            .put("companyName", companyName)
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
            .put("history", history)

        // accumulated holds the text already shown through onDelta. finalResponse is set only by a
        // done line.
        var accumulated = ""
        var finalResponse: AiResponse? = null
        val readTimeoutMs = when {
            // fast turns get a shorter read timeout than the other speeds.
            request.speed.equals("fast", ignoreCase = true) -> 20_000
            else -> 30_000
        }
        // The lines arrive in order, and a line whose type is not recognised is ignored.
        streamingApi.postNdjsonStream(
            path = "/api/v1/ai/local/chat/stream",
            body = body,
            firstEventTimeoutMs = readTimeoutMs,
            idleTimeoutMs = 60_000
        ) { line ->
            when (line.optString("type")) {
                "snapshot" -> {
                    val next = line.optString("text")
                    // A snapshot carries the full text so far. For example, with accumulated "Hel"
                    // and a snapshot of "Hello", the delta "lo" is emitted and accumulated becomes
                    // "Hello". A snapshot that does not extend the text replaces it without
                    // calling onDelta, and a blank one of that kind is skipped.
                    if (next.startsWith(accumulated)) {
                        val delta = next.substring(accumulated.length)
                        accumulated = next
                        if (delta.isNotEmpty()) onDelta(delta)
                    } else if (next.isNotBlank()) {
                        accumulated = next
                    }
                }
                "delta" -> {
                    // A delta is appended as is, and an empty delta changes nothing.
                    val delta = line.optString("text")
                    if (delta.isNotEmpty()) {
                        accumulated += delta
                        onDelta(delta)
                    }
                }
                "done" -> finalResponse = AiResponse.fromJson(line)
            }
        }
        // If no done line arrived, the streamed text is not returned on its own and the call
        // fails.
        val resolvedResponse = finalResponse
            ?: throw IOException("PELBEVEX streaming response ended without a final answer")
        // An empty final message fails even when deltas were already forwarded.
        if (resolvedResponse.message.isBlank()) {
            throw IOException("PELBEVEX streaming response was empty")
        }
        Result.success(resolvedResponse)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}
