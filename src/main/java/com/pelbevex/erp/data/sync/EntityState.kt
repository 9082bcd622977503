/*
 * An immutable wrapper around one sync operation, compared by value.
 */
package com.pelbevex.erp.data.sync

data class EntityState(
    val operation: SyncOperation,
)
