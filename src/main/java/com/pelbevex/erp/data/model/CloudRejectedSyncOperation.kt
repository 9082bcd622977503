/*
 * Records a device's rejected sync operation with its reason, attempt count, nullable timestamp
 * strings and optional retry group.
 */
package com.pelbevex.erp.data.model

data class CloudRejectedSyncOperation(
    val deviceId: String,
    val operationId: String,
    val entityType: String,
    val entityId: String,
    val reason: String,
    val attempts: Int,
    val firstRejectedAt: String?,
    val lastRejectedAt: String?,
    val retryGroupId: String? = null
)
