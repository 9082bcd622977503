/*
 * Suspending wrapper that asks graph's sync repository to delete the given warehouse definition
 * for a tenant and returns the snapshot it yields.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteWarehouse(graph: AppGraph, tenant: String, definition: WarehouseDefinition): NativeErpSnapshot =
    graph.nativeSyncRepository.deleteWarehouse(tenant, definition)
