/*
 * Flow collector that copies every emitted snapshot into the shared Compose state, so each
 * emission replaces the previous one.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(
    private val snapshotState: MutableState<NativeErpSnapshot>,
) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        snapshotState.value = value
    }
}
