/*
 * Holds one stored backup's ID, encrypted size in bytes, status, storage and restore-approval
 * flag.
 */
package com.pelbevex.erp.data.model

data class ManagedBackupInfo(
    val backupId: String,
    val companyName: String,
    val createdAt: String,
    val encryptedSizeBytes: Long,
    val status: String,
    val storageProvider: String,
    val encryption: String,
    val restoreRequiresOwnerApproval: Boolean
)
