/*
 * Hands a department record and the context's tenant to the sync repository's save call, returning
 * its snapshot unchanged.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrDepartmentRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveHrDepartmentRecord(hr: HrContext, record: HrDepartmentRecord): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.saveHrDepartment(hr.tenant, record)
}
