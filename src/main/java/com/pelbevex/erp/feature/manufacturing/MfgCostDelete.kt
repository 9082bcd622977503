/*
 * Wraps deleting a cost element as a no-argument suspend function, tied to the context's tenant,
 * so MfgSyncTask can run it.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.ManufacturingCostElement
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class MfgCostDelete(
    private val mfg: MfgContext,
    private val source: ManufacturingCostElement,
) : suspend () -> NativeErpSnapshot {
    override suspend fun invoke() = mfg.graph.nativeSyncRepository.deleteManufacturingCostElement(mfg.tenant, source)
}
