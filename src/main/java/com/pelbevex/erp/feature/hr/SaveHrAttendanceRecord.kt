/*
 * Hands an attendance record and the context's tenant to the sync repository's save call,
 * returning its snapshot unchanged.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveHrAttendanceRecord(hr: HrContext, record: HrAttendanceRecord): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.saveHrAttendance(hr.tenant, record)
}
