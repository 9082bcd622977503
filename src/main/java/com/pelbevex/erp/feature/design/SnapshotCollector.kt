/*
 * Collects a flow of native ERP snapshots and mirrors each emitted value into a Compose state.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.flow.FlowCollector

/*
 * A flow collector that copies each emitted snapshot into a Compose state, so every new emission
 * replaces the previous value.
 */
internal class SnapshotCollector(
    private val snapshot: MutableState<NativeErpSnapshot>
) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        snapshot.value = value
    }
}
