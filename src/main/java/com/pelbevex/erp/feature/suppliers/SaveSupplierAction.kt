/*
 * Saves one supplier for a tenant through the sync repository and pushes the outcome into screen
 * state; callers must run execute from a coroutine.
 */
package com.pelbevex.erp.feature.suppliers

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class SaveSupplierAction(
    private val graph: AppGraph,
    private val tenant: String,
    private val supplier: Supplier,
    private val snapshotState: MutableState<NativeErpSnapshot>,
    private val messageState: MutableState<String>,
    private val creatingState: MutableState<Boolean>,
    private val editingState: MutableState<Supplier?>
) {
    suspend fun execute() {
        // Any exception is caught, so a failed save only sets a message and leaves the create or
        // edit form open.
        runCatching { graph.nativeSyncRepository.saveSupplier(tenant, supplier) }
            .onSuccess { snapshot ->
                snapshotState.value = snapshot
                messageState.value = snapshot.syncMessage
                // Clearing both states closes the create and edit forms, and only after a
                // successful save.
                creatingState.value = false
                editingState.value = null
            }
            .onFailure { messageState.value = it.message ?: "تعذر حفظ المورد." }
    }
}
