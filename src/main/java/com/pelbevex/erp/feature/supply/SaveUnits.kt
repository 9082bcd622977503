/*
 * Saves a whole list of unit definitions in one repository call, where saveUnit sends a single
 * definition.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.UnitDefinition
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveUnits(
    graph: AppGraph,
    tenant: String,
    units: List<UnitDefinition>,
): NativeErpSnapshot = graph.nativeSyncRepository.saveUnits(tenant, units)
