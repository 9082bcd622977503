/*
 * Suspending wrapper that saves a product for a tenant through graph's sync repository and returns
 * the resulting snapshot, so callers need a coroutine.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun saveProduct(
    graph: AppGraph,
    tenant: String,
    product: Product
): NativeErpSnapshot {
    return graph.nativeSyncRepository.saveProduct(tenant, product)
}
