/*
 * Deletes one supplier for a tenant through the sync repository from a coroutine, replacing the
 * snapshot and message on success.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class DeleteSupplierAction(
    private val graph: AppGraph,
    private val tenant: String,
    private val supplier: Supplier,
    private val snapshotState: MutableState<NativeErpSnapshot>,
    private val messageState: MutableState<String>
) {
    suspend fun execute() {
        // Failures are caught and shown as the exception message, or a fixed fallback text when it
        // has none; the snapshot stays unchanged then.
        runCatching { graph.nativeSyncRepository.deleteSupplier(tenant, supplier) }
            .onSuccess { snapshot ->
                snapshotState.value = snapshot
                messageState.value = snapshot.syncMessage
            }
            .onFailure { messageState.value = it.message ?: "تعذر حذف المورد." }
    }
}
