/*
 * Restores the given category rows for a tenant in one native sync repository call and returns its
 * snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun restoreInventoryCategories(graph: AppGraph, tenant: String, rows: List<InventoryCategory>): NativeErpSnapshot {
    return graph.nativeSyncRepository.restoreInventoryCategories(tenant, rows)
}
