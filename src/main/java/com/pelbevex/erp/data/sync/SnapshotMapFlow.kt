/*
 * Flow wrapper that turns tenant-snapshot pairs into bare snapshots by collecting the source
 * through SnapshotMapCollector; placing it after TenantSnapshotFilterFlow yields one tenant's
 * snapshots.
 */
package com.pelbevex.erp.data.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotMapFlow(
    private val flow: Flow<Pair<String, NativeErpSnapshot>>,
) : Flow<NativeErpSnapshot> {
    override suspend fun collect(collector: FlowCollector<NativeErpSnapshot>) {
        flow.collect(SnapshotMapCollector(collector))
    }
}
