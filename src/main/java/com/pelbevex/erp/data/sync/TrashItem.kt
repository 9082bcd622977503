/*
 * Plain immutable record for one trash entry; both timestamps are kept as strings, and the days
 * remaining as an Int.
 */
package com.pelbevex.erp.data.sync

data class TrashItem(
    val key: String,
    val entityType: String,
    val entityId: String,
    val title: String,
    val category: String,
    val deletedAt: String,
    val expiresAt: String,
    val daysRemaining: Int
)
