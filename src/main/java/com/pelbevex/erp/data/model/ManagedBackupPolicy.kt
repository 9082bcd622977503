/*
 * Backup settings covering storage, encryption and whether clients may download or start a
 * restore.
 */
package com.pelbevex.erp.data.model

data class ManagedBackupPolicy(
    val enabled: Boolean,
    val storageProvider: String,
    val encryption: String,
    val clientCanDownload: Boolean,
    val clientCanStartRestore: Boolean,
    val restoreRequiresOwnerApproval: Boolean
)
