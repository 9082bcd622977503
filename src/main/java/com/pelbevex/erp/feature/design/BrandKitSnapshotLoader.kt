/*
 * Asks the app graph's sync repository for one tenant's snapshot and, when the call succeeds,
 * writes it into a shared Compose state so its readers see the new data.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private class BrandKitSnapshotLoader(
    private val graph: AppGraph,
    private val tenant: String,
    private val snapshotDelegate: MutableState<NativeErpSnapshot>,
) {
    // A failed refresh leaves the current snapshot in place.
    suspend operator fun invoke() {
        // runCatching also catches any exception that snapshot throws, so invoke itself never
        // fails.
        runCatching<NativeErpSnapshot> { graph.nativeSyncRepository.snapshot(tenant, true) }
            .onSuccess { fresh -> snapshotDelegate.value = fresh }
    }
}
