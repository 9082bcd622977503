/*
 * Saves a supplier for a tenant via the sync repository, replacing the snapshot state with the
 * returned snapshot. A failure sets the message state instead, with an Arabic fallback.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveSupplierToSnapshot(
    graph: AppGraph,
    tenant: String,
    supplier: Supplier,
    snapshot: MutableState<NativeErpSnapshot?>,
    message: MutableState<String?>,
) {
    runCatching { graph.nativeSyncRepository.saveSupplier(tenant, supplier) }
        .onSuccess { snapshot.value = it }
        .onFailure { message.value = it.message ?: "تعذر إضافة المورد." }
}
