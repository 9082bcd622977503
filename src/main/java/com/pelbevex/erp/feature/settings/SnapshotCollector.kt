/*
 * Writes each snapshot emitted by a flow into a Compose state, so observers always read the latest
 * one.
 */
package com.pelbevex.erp.feature.settings

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.flow.FlowCollector

private class SnapshotCollector(
    private val snapshot: MutableState<NativeErpSnapshot>,
) : FlowCollector<NativeErpSnapshot> {
    /**
     * Each emission overwrites the previous value, with no buffering.
     */
    override suspend fun emit(value: NativeErpSnapshot) {
        snapshot.value = value
    }
}
