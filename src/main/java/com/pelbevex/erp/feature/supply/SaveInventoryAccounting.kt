/*
 * Saves a tenant's inventory accounting settings through the app graph's native sync repository
 * and returns the resulting snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryAccountingSettings
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/**
 * Nothing here catches exceptions, so repository failures reach the caller.
 */
suspend fun saveInventoryAccounting(
    graph: AppGraph,
    tenant: String,
    settings: InventoryAccountingSettings,
): NativeErpSnapshot = graph.nativeSyncRepository.saveInventoryAccounting(tenant, settings)
