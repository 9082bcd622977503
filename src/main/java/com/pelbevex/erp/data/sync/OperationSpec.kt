package com.pelbevex.erp.data.sync

import org.json.JSONObject

/**
 * Describes one sync operation on an entity, with its payload and an optional idempotency key.
 */
internal data class OperationSpec(
    val entityType: String,
    val entityId: String,
    val operationType: String,
    val payload: JSONObject,
    val stableIdempotencyKey: String? = null,
)
