package com.pelbevex.erp.data.model

/** A backup restore request and its review state. */
data class RestoreRequestInfo(
    val requestId: String,
    val backupId: String,
    val reason: String?,
    val status: String,
    val requestedAt: String,
    val reviewedAt: String?,
    val reviewNotes: String?
)
