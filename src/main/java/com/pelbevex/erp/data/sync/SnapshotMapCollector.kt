/*
 * Collector adapter that drops the tenant key from each pair and emits only the snapshot
 * downstream.
 */
package com.pelbevex.erp.data.sync

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotMapCollector(
    private val collector: FlowCollector<NativeErpSnapshot>,
) : FlowCollector<Pair<String, NativeErpSnapshot>> {
    override suspend fun emit(value: Pair<String, NativeErpSnapshot>) {
        collector.emit(value.second)
    }
}
