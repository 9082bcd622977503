/*
 * Hands a document record and the context's tenant to the sync repository's save call, returning
 * its snapshot unchanged.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun saveHrDocumentRecord(hr: HrContext, record: HrDocumentRecord): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.saveHrDocument(hr.tenant, record)
}
