/*
 * Deletes a customer through the sync repository and publishes the returned snapshot and its sync
 * message to Compose state.
 */
package com.pelbevex.erp.feature.customers

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Customer
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteCustomerAction(
    graph: AppGraph,
    tenant: String,
    customer: Customer,
    snapshotState: MutableState<NativeErpSnapshot>,
    messageState: MutableState<String>
) {
    // On failure the current snapshot is kept, and the message shows the error's text, or a fixed
    // fallback when it has none.
    runCatching { graph.nativeSyncRepository.deleteCustomer(tenant, customer) }
        .onSuccess {
            snapshotState.value = it
            messageState.value = it.syncMessage
        }
        .onFailure { messageState.value = it.message ?: "تعذر حذف العميل." }
}
