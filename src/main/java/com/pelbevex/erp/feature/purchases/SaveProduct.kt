/*
 * Saves a product for a tenant through the sync repository and reports the outcome through
 * callbacks.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveProduct(
    graph: AppGraph,
    tenant: String,
    product: Product,
    onSnapshot: (NativeErpSnapshot) -> Unit,
    complete: (String?) -> Unit
) {
    runCatching {
        graph.nativeSyncRepository.saveProduct(tenant, product)
    }.onSuccess { snapshot ->
        onSnapshot(snapshot)
        // Calling complete with null signals success, and any string means an error, so the
        // snapshot is published before completion.
        complete(null)
    }.onFailure { error ->
        complete(error.message ?: "تعذر إضافة الصنف إلى المخزون.")
    }
}
