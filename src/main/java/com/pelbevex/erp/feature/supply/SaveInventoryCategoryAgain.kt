/*
 * Makes the same save call as saveInventoryCategory, passing tenant and category unchanged to the
 * native sync repository.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.InventoryCategory
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveInventoryCategoryAgain(graph: AppGraph, tenant: String, category: InventoryCategory): NativeErpSnapshot {
    return graph.nativeSyncRepository.saveInventoryCategory(tenant, category)
}
