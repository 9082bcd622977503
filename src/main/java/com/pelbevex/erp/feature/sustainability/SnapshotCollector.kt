/*
 * Forwards each snapshot emitted by a flow into a Compose state holder.
 */
package com.pelbevex.erp.feature.sustainability

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.flow.FlowCollector

private class SnapshotCollector(
    private val snapshotState: MutableState<NativeErpSnapshot?>,
) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        // Each emission overwrites the previous one, so the state holds only the latest snapshot.
        snapshotState.value = value
    }
}
