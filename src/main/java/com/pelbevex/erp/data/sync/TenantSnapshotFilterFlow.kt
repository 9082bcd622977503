/*
 * Flow wrapper that, each time it is collected, passes the source's tenant-snapshot pairs through
 * TenantSnapshotFilterCollector, keeping only the given tenant's pairs.
 */
package com.pelbevex.erp.data.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TenantSnapshotFilterFlow(
    private val flow: Flow<Pair<String, NativeErpSnapshot>>,
    private val tenant: String,
) : Flow<Pair<String, NativeErpSnapshot>> {
    override suspend fun collect(collector: FlowCollector<Pair<String, NativeErpSnapshot>>) {
        flow.collect(TenantSnapshotFilterCollector(collector, tenant))
    }
}
