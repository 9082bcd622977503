/*
 * Holds a deleted entity, with its restore and delete payloads as JSON strings, and converts it to
 * and from a JSONObject; internal, so the sync repository and its comparators share it.
 */
package com.pelbevex.erp.data.sync

import org.json.JSONException
import org.json.JSONObject

internal data class TrashEntry(
    val key: String,
    val entityType: String,
    val entityId: String,
    val restorePayloadJson: String,
    val deletePayloadJson: String,
    val deletedAtEpochMs: Long,
    val title: String,
    val category: String,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("key", key)
        .put("entityType", entityType)
        .put("entityId", entityId)
        .put("restorePayloadJson", restorePayloadJson)
        .put("deletePayloadJson", deletePayloadJson)
        .put("deletedAtEpochMs", deletedAtEpochMs)
        .put("title", title)
        .put("category", category)

    companion object {
        // Missing keys never throw: both payloads fall back to "{}", a valid empty JSON object,
        // deletedAtEpochMs falls back to 0, and the other strings fall back to empty.
        fun fromJson(json: JSONObject): TrashEntry = TrashEntry(
            key = json.optString("key"),
            entityType = json.optString("entityType"),
            entityId = json.optString("entityId"),
            restorePayloadJson = json.optString("restorePayloadJson", "{}"),
            deletePayloadJson = json.optString("deletePayloadJson", "{}"),
            deletedAtEpochMs = json.optLong("deletedAtEpochMs"),
            title = json.optString("title"),
            category = json.optString("category"),
        )
    }
}
