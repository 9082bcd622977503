/*
 * Removes a target category along with the given child categories for a tenant, passing the
 * permanent flag unchanged to the native sync repository.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun removeInventoryCategories(
    graph: AppGraph,
    tenant: String,
    target: InventoryCategory,
    children: List<InventoryCategory>,
    permanent: Boolean,
): NativeErpSnapshot {
    return graph.nativeSyncRepository.removeInventoryCategories(tenant, target, children, permanent)
}
