/*
 * Removes an import shipment for the given tenant through the sync repository and returns the
 * snapshot that call reports afterwards.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ImportShipment
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteImportShipment(graph: AppGraph, tenant: String, shipment: ImportShipment): NativeErpSnapshot =
    graph.nativeSyncRepository.deleteImportShipment(tenant, shipment)
