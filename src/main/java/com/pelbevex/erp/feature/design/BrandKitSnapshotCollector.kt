/*
 * Copies each snapshot a flow emits into a shared Compose state, so the state always holds the
 * latest value received.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.flow.FlowCollector

private class BrandKitSnapshotCollector(
    private val snapshotDelegate: MutableState<NativeErpSnapshot>,
) : FlowCollector<NativeErpSnapshot> {
    override suspend fun emit(value: NativeErpSnapshot) {
        snapshotDelegate.value = value
    }
}
