/*
 * Deletes an inventory category for a tenant through the native sync repository and returns the
 * snapshot it produces.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun deleteInventoryCategory(graph: AppGraph, tenant: String, category: InventoryCategory): NativeErpSnapshot {
    return graph.nativeSyncRepository.deleteInventoryCategory(tenant, category)
}
