/*
 * Sends a chat request as JSON to the backend's local AI route and parses the reply, refusing to
 * run in release builds.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.BuildConfig
import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import java.io.IOException
import org.json.JSONObject

class LocalDevelopmentAiProvider(
    private val api: ApiClient,
    private val device: DeviceIdentity,
) : AiProvider {
    override suspend fun chat(request: AiRequest): Result<AiResponse> = runCatching {
        // Thrown inside runCatching, so release builds get a failed Result rather than a crash.
        if (!BuildConfig.DEBUG) {
            throw IOException("Local PELBEVEX AI development route is disabled outside debug builds")
        }
        // A null model is sent as an explicit JSON null so the key stays in the body.
        val body = JSONObject()
            .put("conversationId", request.conversationId)
            .put("message", request.message)
            .put("deviceId", device.deviceId)
            .put("platform", "Android")
            .put("model", request.model ?: JSONObject.NULL)
            .put("provider", "pelbevex-private-local")
            .put("reasoningLevel", request.reasoningLevel)
            .put("speed", request.speed)
            .put("currentModule", request.currentModule)
            .put("currentPage", request.currentPage)
            .put("containsAttachment", request.containsAttachment)
        // Network or parse errors are also caught by runCatching and returned as a failed Result.
        AiResponse.fromJson(api.post("/api/v1/ai/local/chat", body).body)
    }
}
