/*
 * Deletes a unit for a tenant by passing the whole definition, not an id, to the repository.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun deleteUnit(
    graph: AppGraph,
    tenant: String,
    definition: UnitDefinition,
): NativeErpSnapshot = graph.nativeSyncRepository.deleteUnit(tenant, definition)
