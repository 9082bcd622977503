/*
 * Hands a branch record and the context's tenant to the sync repository's save call, returning its
 * snapshot unchanged.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrBranchRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveHrBranchRecord(hr: HrContext, record: HrBranchRecord): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.saveHrBranch(hr.tenant, record)
}
