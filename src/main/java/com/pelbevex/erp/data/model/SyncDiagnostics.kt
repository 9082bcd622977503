/*
 * Snapshot of a device's sync state for one tenant, counting pending, cached and rejected
 * operations.
 */
package com.pelbevex.erp.data.model

data class SyncDiagnostics(
    val tenantId: String,
    val deviceId: String,
    val pendingOperations: Int,
    val cachedEntities: Int,
    val syncTokenHint: String,
    val localStoreBytes: Long,
    val online: Boolean,
    val message: String,
    val rejectedOperations: Int = 0,
)
