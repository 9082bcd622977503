/*
 * Wraps two assistant conversation-action endpoints in suspend calls that return Result and tag
 * every request with this device's identifier. active fetches the open drafts of a conversation,
 * and turn posts one user message with its module, page and optional draft context. Both rethrow
 * coroutine cancellation and turn every other error into a failed Result.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.core.network.ApiClient
import com.pelbevex.erp.core.security.DeviceIdentity
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class ConversationalActionBridge(
    private val api: ApiClient,
    private val device: DeviceIdentity
) {
    suspend fun active(conversationId: String): Result<List<ConversationActionDraftSummary>> = try {
        // Both IDs are URL-encoded so that characters such as & or = cannot break the query
        // string.
        val conversation = URLEncoder.encode(conversationId, StandardCharsets.UTF_8.name())
        val deviceId = URLEncoder.encode(device.deviceId, StandardCharsets.UTF_8.name())
        Result.success(
            api.getArray("/api/v1/ai/conversation-actions/active?conversationId=$conversation&deviceId=$deviceId")
                .body
                .toDrafts()
        )
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of becoming a failed result
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun turn(
        conversationId: String,
        message: String,
        currentModule: String = "SmartAssistant",
        currentPage: String = "SmartAssistant",
        draftId: String? = null
    ): Result<ConversationActionTurnResponse> = try {
        val payload = JSONObject()
            .put("conversationId", conversationId)
            .put("deviceId", device.deviceId)
            .put("message", message)
            .put("currentModule", currentModule)
            .put("currentPage", currentPage)
            .put("draftId", draftId ?: JSONObject.NULL)
        Result.success(
            ConversationActionTurnResponse.fromJson(
                api.postWithReadTimeout(
                    "/api/v1/ai/conversation-actions/turn",
                    payload,
                    12_000
                ).body
            )
        )
    } catch (e: CancellationException) {
        // Cancellation must propagate instead of becoming a failed result
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }
}

internal fun JSONArray?.toDrafts(): List<ConversationActionDraftSummary> {
    if (this == null) return emptyList()
    // Null or non-object elements are skipped, so an array of [object, null, 5] gives one summary.
    return (0 until length()).mapNotNull { index -> optJSONObject(index)?.let { ConversationActionDraftSummary.fromJson(it) } }
}
