/*
 * Saves an inventory category for a tenant by delegating to the native sync repository and
 * returning its snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveInventoryCategory(graph: AppGraph, tenant: String, category: InventoryCategory): NativeErpSnapshot {
    return graph.nativeSyncRepository.saveInventoryCategory(tenant, category)
}
