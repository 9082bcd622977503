/*
 * Saves a supplier for a tenant through the sync repository, then passes the returned snapshot on
 * success or an error text on failure.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Supplier
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveSupplier(
    graph: AppGraph,
    tenant: String,
    supplier: Supplier,
    onSnapshot: (NativeErpSnapshot) -> Unit,
    onMessage: (String) -> Unit
) {
    runCatching {
        graph.nativeSyncRepository.saveSupplier(tenant, supplier)
    }.onSuccess {
        onSnapshot(it)
    }.onFailure {
        onMessage(it.message ?: "تعذر إضافة المورد.")
    }
}
