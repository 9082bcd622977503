/*
 * Saves a customer through the sync repository and writes the outcome into Compose state, leaving
 * create and edit modes only after a successful save.
 */
package com.pelbevex.erp.feature.customers

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun saveCustomerAction(
    graph: AppGraph,
    tenant: String,
    value: Customer,
    snapshotState: MutableState<NativeErpSnapshot>,
    messageState: MutableState<String>,
    creatingState: MutableState<Boolean>,
    editingState: MutableState<Customer?>
) {
    // Any thrown error goes to the failure branch, which sets only the message and leaves the form
    // open.
    runCatching { graph.nativeSyncRepository.saveCustomer(tenant, value) }
        .onSuccess {
            snapshotState.value = it
            messageState.value = it.syncMessage
            creatingState.value = false
            editingState.value = null
        }
        .onFailure { messageState.value = it.message ?: "تعذر حفظ العميل." }
}
