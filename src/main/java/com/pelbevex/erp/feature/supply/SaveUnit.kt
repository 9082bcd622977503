/*
 * Saves one unit definition for a tenant through the native sync repository and returns its
 * snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveUnit(
    graph: AppGraph,
    tenant: String,
    definition: UnitDefinition,
): NativeErpSnapshot = graph.nativeSyncRepository.saveUnit(tenant, definition)
