/*
 * Forwards every value a flow emits, including null, into Compose state, so the latest emission
 * always replaces the shown snapshot.
 */
package com.pelbevex.erp.feature.employeesapp

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class SnapshotCollector(
    private val snapshotState: MutableState<NativeErpSnapshot?>
) : FlowCollector<NativeErpSnapshot?> {
    override suspend fun emit(value: NativeErpSnapshot?) {
        snapshotState.value = value
    }
}
