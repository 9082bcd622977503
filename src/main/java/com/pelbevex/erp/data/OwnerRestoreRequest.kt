/*
 * Holds one owner restore request with its backup, tenant, status and optional review fields.
 */
package com.pelbevex.erp.data

data class OwnerRestoreRequest(
    val requestId: String,
    val backupId: String,
    val tenantId: String,
    val reason: String?,
    val status: String,
    val requestedAt: String,
    val reviewedAt: String?,
    val reviewNotes: String?,
)
