/*
 * Summarizes sync-center counts alongside per-device statuses; rejectedOperations defaults to an
 * empty list when a caller omits it.
 */
package com.pelbevex.erp.data.model

data class CloudSyncCenterDiagnostics(
    val protocolVersion: Int,
    val activeDevices: Int,
    val staleDevices: Int,
    val pendingOperations: Int,
    val failedOperations: Int,
    val unresolvedConflicts: Int,
    val devices: List<CloudSyncDeviceStatus>,
    val rejectedOperations: List<CloudRejectedSyncOperation> = emptyList()
)
