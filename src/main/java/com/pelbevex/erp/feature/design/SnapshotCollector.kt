/*
 * Collects a flow of native ERP snapshots and mirrors each emitted value into a Compose state.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.flow.FlowCollector

private class SnapshotCollector(
    private val snapshotState: MutableState<NativeErpSnapshot>
) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        // Each emission replaces the state outright, so observers only ever see the latest
        // snapshot.
        snapshotState.value = value
    }
}
