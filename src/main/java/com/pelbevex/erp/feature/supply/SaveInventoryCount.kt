/*
 * Suspending wrapper that saves an inventory count document for a tenant through the sync
 * repository and hands back the resulting snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun saveInventoryCount(graph: AppGraph, tenant: String, count: InventoryCountDocument): NativeErpSnapshot =
    graph.nativeSyncRepository.saveInventoryCount(tenant, count)
