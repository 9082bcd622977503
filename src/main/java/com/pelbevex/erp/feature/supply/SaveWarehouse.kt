/*
 * Suspending wrapper that saves one warehouse definition for a tenant through graph's sync
 * repository and returns the snapshot it produces.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun saveWarehouse(graph: AppGraph, tenant: String, definition: WarehouseDefinition): NativeErpSnapshot =
    graph.nativeSyncRepository.saveWarehouse(tenant, definition)
