/*
 * Saves a position record by passing it, with the context's tenant, straight to the sync
 * repository.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrPositionRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun HrContext.saveHrPosition(record: HrPositionRecord): NativeErpSnapshot =
    graph.nativeSyncRepository.saveHrPosition(tenant, record)
