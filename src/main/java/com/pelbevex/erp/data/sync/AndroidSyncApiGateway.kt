/*
 * Wraps the sync HTTP endpoints under one root path. Push, pull and acknowledge post JSON bodies,
 * and the two GET calls return the response body as is. Each method checks its arguments before
 * the request, so bad input throws IllegalArgumentException and nothing is sent.
 */
package com.pelbevex.erp.data.sync

import com.pelbevex.erp.core.network.ApiClient
import org.json.JSONArray
import org.json.JSONObject

class AndroidSyncApiGateway(private val api: ApiClient) {
    suspend fun push(deviceId: String, lastSyncToken: String?, operations: JSONArray): JSONObject {
        require(deviceId.isNotBlank()) { "DeviceId is required." }
        // An empty batch or one of more than 1000 operations throws here.
        require(operations.length() in 1..MAX_BATCH_SIZE) { "Sync push batch must contain 1..1000 operations." }
        // A null last token is sent as an explicit JSON null rather than left out.
        return api.post(
            "$SYNC_ROOT/push",
            JSONObject()
                .put("deviceId", deviceId)
                .put("lastSyncToken", lastSyncToken ?: JSONObject.NULL)
                .put("operations", operations),
        ).body
    }

    suspend fun pull(deviceId: String, syncToken: String?, limit: Int): JSONObject {
        require(deviceId.isNotBlank()) { "DeviceId is required." }
        // The limit is clamped rather than rejected: 0 becomes 1 and 5000 becomes 1000.
        return api.post(
            "$SYNC_ROOT/pull",
            JSONObject()
                .put("deviceId", deviceId)
                .put("syncToken", syncToken ?: JSONObject.NULL)
                .put("limit", limit.coerceIn(1, MAX_BATCH_SIZE)),
        ).body
    }

    suspend fun acknowledge(deviceId: String, syncToken: String, operationIds: JSONArray) {
        require(deviceId.isNotBlank()) { "DeviceId is required." }
        require(syncToken.isNotBlank()) { "SyncToken is required." }
        require(operationIds.length() in 1..MAX_BATCH_SIZE) { "Sync acknowledgement batch must contain 1..1000 IDs." }
        // The response body is discarded.
        api.post(
            "$SYNC_ROOT/ack",
            JSONObject().put("deviceId", deviceId).put("syncToken", syncToken).put("operationIds", operationIds),
        )
    }

    suspend fun centerDiagnostics(): JSONObject =
        api.get("$SYNC_ROOT/center").body

    /**
     * The Long value goes straight into the query string.
     */
    suspend fun waitForChange(since: Long): JSONObject =
        api.get("$SYNC_ROOT/wait?since=$since").body

    private companion object {
        const val SYNC_ROOT = "/api/v1/sync"
        const val MAX_BATCH_SIZE = 1_000
    }
}
