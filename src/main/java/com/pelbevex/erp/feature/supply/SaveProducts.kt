/*
 * Saves each product in turn through the native sync repository and returns the snapshot from the
 * last save.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot

private suspend fun saveProducts(
    products: List<Product>,
    data: NativeErpSnapshot,
    graph: AppGraph,
    tenant: String,
): NativeErpSnapshot {
    // Starts from the given snapshot, so an empty product list returns data unchanged.
    var updated = data
    products.forEach { product ->
        updated = graph.nativeSyncRepository.saveProduct(tenant, product)
    }
    return updated
}
