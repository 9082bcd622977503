/*
 * Closes a tenant's shift by forwarding it to the repository's closeShift and returning its
 * snapshot.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PosShift
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun closeShift(
    graph: AppGraph,
    tenant: String,
    shift: PosShift,
): NativeErpSnapshot = graph.nativeSyncRepository.closeShift(tenant, shift)
