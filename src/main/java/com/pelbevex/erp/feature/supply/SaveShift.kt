/*
 * Saves a PosShift for a tenant by passing it unchanged to the native sync repository.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveShift(
    graph: AppGraph,
    tenant: String,
    shift: PosShift,
): NativeErpSnapshot = graph.nativeSyncRepository.saveShift(tenant, shift)
