/*
 * Pairs a sync operation with its block reason and an optional retry group.
 */
package com.pelbevex.erp.data.sync

internal data class BlockedSyncOperation(
    val operation: SyncOperation,
    val reason: String,
    val retryGroupId: String? = null,
)
