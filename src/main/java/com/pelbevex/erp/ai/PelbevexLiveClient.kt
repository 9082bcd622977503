/*
 * Sends one chat message to the live AI endpoint and turns a matched reply into an AiResponse, or
 * null. turn trims and length-checks the input, posts it with a short read timeout, then checks
 * the status, the matched flag and the speech before building the response; every failure except
 * cancellation becomes null.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.core.network.ApiClient

import java.util.concurrent.CancellationException

import org.json.JSONObject

class PelbevexLiveClient(private val apiClient: ApiClient) {
    suspend fun turn(conversationId: String, message: String): AiResponse? {
        val cleanMessage = message.trim()
        // Blank input, or input over 2000 characters after trimming, returns null without a
        // network call.
        if (cleanMessage.isBlank() || cleanMessage.length > 2000) return null
        val payload = JSONObject().put("message", cleanMessage)
        val result = try {
            apiClient.postWithReadTimeout("/api/v1/ai/live/turn", payload, 2500)
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming null.
            throw error
        } catch (_: Throwable) {
            return null
        }
        return try {
            val body = result.body
            if (result.status !in 200..299 || !body.optBoolean("matched")) return null
            val speech = body.optString("speech").trim()
            if (speech.isBlank()) return null
            val intent = body.optString("intent").ifBlank { "answer" }
            // The literal text null counts as no route.
            val route = body.optString("navigationRoute").takeIf { it.isNotBlank() && it != JSONObject.NULL.toString() }
            val card = AiLiveCard.fromJson(body.optJSONObject("card"))
            AiResponse(
                conversationId,
                speech,
                "PELBEVEX Live",
                "pelbevex-live-$intent",
                listOf("pelbevex-live"),
                true,
                false,
                emptyList(),
                route,
                card = card
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            null
        }
    }
}
