/*
 * Saves an import shipment for the given tenant by delegating to the sync repository, returning
 * the snapshot that call produces.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun saveImportShipment(graph: AppGraph, tenant: String, shipment: ImportShipment): NativeErpSnapshot =
    graph.nativeSyncRepository.saveImportShipment(tenant, shipment)
