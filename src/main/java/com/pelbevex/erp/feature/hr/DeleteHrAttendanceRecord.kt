/*
 * Passes an attendance record with the context's tenant to the sync repository's delete call and
 * returns the resulting snapshot.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrAttendanceRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun deleteHrAttendanceRecord(hr: HrContext, record: HrAttendanceRecord): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.deleteHrAttendance(hr.tenant, record)
}
