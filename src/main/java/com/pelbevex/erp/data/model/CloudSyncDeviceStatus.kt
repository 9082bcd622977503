/*
 * One device's sync state: nullable timestamp strings, pending and failed counts, an online flag
 * and status text.
 */
package com.pelbevex.erp.data.model

data class CloudSyncDeviceStatus(
    val deviceId: String,
    val lastSuccessfulSyncAt: String?,
    val lastPushAt: String?,
    val lastPullAt: String?,
    val pendingOperations: Int,
    val failedOperations: Int,
    val online: Boolean,
    val status: String
)
