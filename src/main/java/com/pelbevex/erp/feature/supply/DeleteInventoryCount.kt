/*
 * Suspending wrapper that deletes an inventory count document for a tenant through the sync
 * repository and returns the snapshot it produces.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteInventoryCount(graph: AppGraph, tenant: String, count: InventoryCountDocument): NativeErpSnapshot =
    graph.nativeSyncRepository.deleteInventoryCount(tenant, count)
