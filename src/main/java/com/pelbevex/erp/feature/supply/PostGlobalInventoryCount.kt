/*
 * Suspending wrapper that posts an inventory count as a global count for a tenant and returns the
 * repository's snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCountDocument
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/**
 * The count number is read from the document and passed alongside the whole document.
 */
internal suspend fun postGlobalInventoryCount(graph: AppGraph, tenant: String, count: InventoryCountDocument): NativeErpSnapshot =
    graph.nativeSyncRepository.postGlobalInventoryCount(tenant, count.countNo, count)
