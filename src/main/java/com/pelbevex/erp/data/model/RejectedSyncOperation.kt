package com.pelbevex.erp.data.model

/** A sync op the server refused, with why. */
data class RejectedSyncOperation(
    val operationId: String,
    val entityType: String,
    val entityId: String,
    val reason: String,
    val retryGroupId: String? = null
)
