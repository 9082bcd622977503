/*
 * Groups the optional backup policy with the backup list and the restore-request list.
 */
package com.pelbevex.erp.data.model

data class BackupCenterState(
    val policy: ManagedBackupPolicy?,
    val backups: List<ManagedBackupInfo>,
    val restoreRequests: List<RestoreRequestInfo>,
)
