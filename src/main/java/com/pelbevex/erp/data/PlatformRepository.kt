/*
 * Fetches platform feature flags, notifications, devices and owner backup restore requests through
 * ApiClient, and sends read marks and restore decisions. Each list method walks the JSON array,
 * skips entries that are not objects, builds a model with defaults for missing fields, then sorts.
 * Ids placed in URL paths always pass through encodePath first.
 */
package com.pelbevex.erp.data

import com.pelbevex.erp.core.network.ApiClient
import java.net.URLEncoder
import org.json.JSONObject

class PlatformRepository(private val api: ApiClient) {

    /**
     * A flag with no rolloutPercentage counts as 100. Flags are sorted by key so the order does
     * not depend on the server.
     */
    suspend fun featureFlags(): List<FeatureFlagInfo> =
        api.getArray("/api/v1/platform/feature-flags").body.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { o ->
                FeatureFlagInfo(
                    key = o.optString("key"),
                    enabled = o.optBoolean("enabled"),
                    rolloutPercentage = o.optInt("rolloutPercentage", 100),
                    description = o.optString("description"),
                )
            } }.sortedBy { it.key }
        }

    /**
     * Sorting compares createdAt as plain strings, newest first, so it follows time order only
     * when the timestamps sort lexically.
     */
    suspend fun messages(): List<PlatformMessage> =
        api.getArray("/api/v1/platform/notifications").body.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { o ->
                PlatformMessage(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    body = o.optString("body"),
                    type = o.optString("type"),
                    deepLink = o.optString("deepLink").takeIf { it.isNotBlank() && it != "null" },
                    createdAt = o.optString("createdAt"),
                    read = o.optBoolean("read"),
                )
            } }.sortedByDescending { it.createdAt }
        }

    suspend fun markMessageRead(id: String) {
        // A blank id throws IllegalArgumentException before any request is sent.
        require(id.isNotBlank()) { "معرف الرسالة مطلوب." }
        api.post("/api/v1/platform/notifications/${encodePath(id)}/read", JSONObject())
    }

    suspend fun devices(): List<PlatformDeviceInfo> =
        api.getArray("/api/v1/platform/devices").body.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { o ->
                PlatformDeviceInfo(
                    deviceId = o.optString("deviceId"),
                    platform = o.optString("platform"),
                    appVersion = o.optString("appVersion"),
                    lastSeenAt = o.optString("lastSeenAt"),
                    active = o.optBoolean("active", true),
                )
            } }.sortedByDescending { it.lastSeenAt }
        }

    suspend fun ownerRestoreRequests(): List<OwnerRestoreRequest> =
        api.getArray("/api/v1/owner/backups/restore-requests").body.let { arr ->
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { o ->
                OwnerRestoreRequest(
                    requestId = o.optString("requestId"),
                    backupId = o.optString("backupId"),
                    tenantId = o.optString("tenantId"),
                    reason = o.optString("reason").takeIf { it.isNotBlank() && it != "null" },
                    status = o.optString("status"),
                    requestedAt = o.optString("requestedAt"),
                    reviewedAt = o.optString("reviewedAt").takeIf { it.isNotBlank() && it != "null" },
                    reviewNotes = o.optString("reviewNotes").takeIf { it.isNotBlank() && it != "null" },
                )
            } }.sortedByDescending { it.requestedAt }
        }

    suspend fun decideRestore(requestId: String, approve: Boolean, notes: String?): JSONObject {
        val action = if (approve) "approve" else "reject"
        // Notes are trimmed. Blank or missing notes are sent as JSON null, so the "notes" key is
        // always present.
        val body = JSONObject().put("notes", notes?.trim()?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
        return api.post("/api/v1/owner/backups/restore-requests/${encodePath(requestId)}/$action", body).body
    }

    /**
     * URLEncoder does form encoding and turns spaces into "+". For example, "a b" becomes "a+b",
     * and the replace makes it "a%20b". A literal "+" was already encoded as "%2B", so the replace
     * does not touch it.
     */
    private fun encodePath(v: String): String =
        URLEncoder.encode(v, Charsets.UTF_8.name()).replace("+", "%20")
}
