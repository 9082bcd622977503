/*
 * Suspending wrapper that saves a whole list of warehouse definitions for a tenant in one
 * repository call and returns the resulting snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.WarehouseDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun saveWarehouses(graph: AppGraph, tenant: String, definitions: List<WarehouseDefinition>): NativeErpSnapshot =
    graph.nativeSyncRepository.saveWarehouses(tenant, definitions)
