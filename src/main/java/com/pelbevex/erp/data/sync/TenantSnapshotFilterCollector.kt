/*
 * Forwards only pairs whose first element equals a non-blank tenant to the downstream collector; a
 * blank tenant drops every value.
 */
package com.pelbevex.erp.data.sync

import kotlinx.coroutines.flow.FlowCollector

internal class TenantSnapshotFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val tenant: String,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (tenant.isNotBlank() && (value as Pair<*, *>).first == tenant) collector.emit(value)
    }
}
