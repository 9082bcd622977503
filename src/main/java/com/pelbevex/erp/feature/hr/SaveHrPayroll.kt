/*
 * Saves a payroll record by passing it, with the context's tenant, straight to the sync
 * repository.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrPayrollRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun HrContext.saveHrPayroll(record: HrPayrollRecord): NativeErpSnapshot =
    graph.nativeSyncRepository.saveHrPayroll(tenant, record)
