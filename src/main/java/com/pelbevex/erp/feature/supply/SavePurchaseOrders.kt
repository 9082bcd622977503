/*
 * Saves a list of purchase order documents for a tenant in one call to the native sync repository.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseOrderDocument
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun savePurchaseOrders(
    graph: AppGraph,
    tenant: String,
    orders: List<PurchaseOrderDocument>,
): NativeErpSnapshot = graph.nativeSyncRepository.savePurchaseOrders(tenant, orders)
