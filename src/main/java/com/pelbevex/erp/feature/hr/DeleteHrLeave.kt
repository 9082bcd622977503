/*
 * Deletes a leave request under the context's tenant through the sync repository, returning its
 * snapshot.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrLeaveRequest
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun HrContext.deleteHrLeave(record: HrLeaveRequest): NativeErpSnapshot =
    graph.nativeSyncRepository.deleteHrLeave(tenant, record)
