/*
 * Deletes a loan record under the context's tenant by suspending on the sync repository's delete.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrLoanRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun HrContext.deleteHrLoan(record: HrLoanRecord): NativeErpSnapshot =
    graph.nativeSyncRepository.deleteHrLoan(tenant, record)
