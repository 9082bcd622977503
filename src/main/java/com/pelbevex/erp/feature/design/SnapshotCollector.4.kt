/*
 * Flow collector that writes every emitted snapshot into a Compose state, so each emission
 * replaces the previous one.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(private val state: MutableState<NativeErpSnapshot>) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        state.value = value
    }
}
