/*
 * Wraps deleting a BOM component as a no-argument suspend function, tied to the context's tenant,
 * so MfgSyncTask can run it.
 */
package com.pelbevex.erp.feature.manufacturing

import com.pelbevex.erp.data.model.ManufacturingBomComponent
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class MfgBomDelete(
    private val mfg: MfgContext,
    private val source: ManufacturingBomComponent,
) : suspend () -> NativeErpSnapshot {
    override suspend fun invoke() = mfg.graph.nativeSyncRepository.deleteManufacturingBomComponent(mfg.tenant, source)
}
