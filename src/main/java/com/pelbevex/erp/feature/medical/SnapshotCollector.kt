/*
 * Collects emitted snapshots into Compose state, each emission overwriting the last so readers see
 * only the newest.
 */
package com.pelbevex.erp.feature.medical

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.flow.FlowCollector

private class SnapshotCollector(
    private val snapshot: MutableState<NativeErpSnapshot>,
) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        snapshot.value = value
    }
}
