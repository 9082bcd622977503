/*
 * Passes a document record with the context's tenant to the sync repository's delete call and
 * returns the resulting snapshot.
 */
package com.pelbevex.erp.feature.hr

import com.pelbevex.erp.data.model.HrDocumentRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

suspend fun deleteHrDocumentRecord(hr: HrContext, record: HrDocumentRecord): NativeErpSnapshot {
    return hr.graph.nativeSyncRepository.deleteHrDocument(hr.tenant, record)
}
