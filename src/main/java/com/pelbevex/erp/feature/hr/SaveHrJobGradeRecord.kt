/*
 * Hands a job grade record and the context's tenant to the sync repository's save call, returning
 * its snapshot unchanged.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrJobGradeRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveHrJobGradeRecord(hr: HrContext, record: HrJobGradeRecord): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.saveHrJobGrade(hr.tenant, record)
}
