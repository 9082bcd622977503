/*
 * Turns an AiRequest into a JSON body, adding the device id and fixed platform and provider tags.
 * It posts the body to the private chat endpoint and parses the reply into an AiResponse.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity

import org.json.JSONObject

/**
 * Sends chat requests to the backend's /api/v1/ai/private/chat endpoint.
 */
class PrivateAiProvider(
    private val api: ApiClient,
    private val device: DeviceIdentity
) : AiProvider {

    /**
     * runCatching turns any exception from building, posting or parsing into a failed Result
     * instead of throwing it.
     */
    override suspend fun chat(request: AiRequest): Result<AiResponse> = runCatching {
        val body = JSONObject()
            .put("conversationId", request.conversationId)
            .put("message", request.message)
            .put("deviceId", device.deviceId)
            .put("platform", "Android")
            .put("model", request.model ?: JSONObject.NULL)
            .put("provider", "pelbevex-private")
            .put("reasoningLevel", request.reasoningLevel)
            .put("speed", request.speed)
            .put("currentModule", request.currentModule)
            .put("currentPage", request.currentPage)
            .put("containsAttachment", request.containsAttachment)

        val response = api.post("/api/v1/ai/private/chat", body)
        AiResponse.fromJson(response.body)
    }
}
