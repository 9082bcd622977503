/*
 * Models one queued change to an entity as a flat record and converts it to and from an org.json
 * JSONObject. toJson always writes every key, and fromJson reads them back without failing, so an
 * optional id that was null comes back as Kotlin null.
 */
package com.pelbevex.erp.data.sync

import org.json.JSONException
import org.json.JSONObject

/**
 * Only the identity, version, payload and origin fields are required; the optional ids default to
 * null and scopeVersion defaults to 0.
 */
data class SyncOperation(
    val operationId: String,
    val idempotencyKey: String,
    val entityType: String,
    val entityId: String,
    val operationType: String,
    val entityVersion: Long,
    val payloadJson: String,
    val occurredAt: String,
    val sourceDeviceId: String,
    val correlationId: String? = null,
    val causationId: String? = null,
    val scopeVersion: Int = 0,
    val tenantId: String? = null,
    val branchId: String? = null,
    val warehouseId: String? = null,
) {
    /**
     * Null optional ids are written as JSONObject.NULL rather than left out, so every key is
     * present; payloadJson is stored as a string, not as a nested object.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("operationId", operationId)
        .put("idempotencyKey", idempotencyKey)
        .put("entityType", entityType)
        .put("entityId", entityId)
        .put("operationType", operationType)
        .put("entityVersion", entityVersion)
        .put("payloadJson", payloadJson)
        .put("occurredAt", occurredAt)
        .put("sourceDeviceId", sourceDeviceId)
        .put("correlationId", correlationId ?: JSONObject.NULL)
        .put("causationId", causationId ?: JSONObject.NULL)
        .put("scopeVersion", scopeVersion)
        .put("tenantId", tenantId ?: JSONObject.NULL)
        .put("branchId", branchId ?: JSONObject.NULL)
        .put("warehouseId", warehouseId ?: JSONObject.NULL)

    companion object {
        // Missing keys give empty strings, entityVersion 0 and payloadJson "{}". An optional id
        // that is blank or the text "null" becomes null, because optString turns the
        // JSONObject.NULL from toJson into "null". For example, correlationId NULL becomes "null"
        // and then null.
        fun fromJson(json: JSONObject): SyncOperation = SyncOperation(
            operationId = json.optString("operationId"),
            idempotencyKey = json.optString("idempotencyKey"),
            entityType = json.optString("entityType"),
            entityId = json.optString("entityId"),
            operationType = json.optString("operationType"),
            entityVersion = json.optLong("entityVersion"),
            payloadJson = json.optString("payloadJson", "{}"),
            occurredAt = json.optString("occurredAt"),
            sourceDeviceId = json.optString("sourceDeviceId"),
            correlationId = json.optString("correlationId")
                .takeIf { it.isNotBlank() && it != "null" },
            causationId = json.optString("causationId")
                .takeIf { it.isNotBlank() && it != "null" },
            scopeVersion = json.optInt("scopeVersion", 0),
            tenantId = json.optString("tenantId")
                .takeIf { it.isNotBlank() && it != "null" },
            branchId = json.optString("branchId")
                .takeIf { it.isNotBlank() && it != "null" },
            warehouseId = json.optString("warehouseId")
                .takeIf { it.isNotBlank() && it != "null" },
        )
    }
}
