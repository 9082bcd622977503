/*
 * Feeds a flow of snapshots into Compose state.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(
    private val snapshotState: MutableState<NativeErpSnapshot>
) : FlowCollector<NativeErpSnapshot> {

    override suspend fun emit(value: NativeErpSnapshot) {
        // Each emission overwrites the previous value, so the state holds only the latest snapshot
        // collected.
        snapshotState.value = value
    }
}
