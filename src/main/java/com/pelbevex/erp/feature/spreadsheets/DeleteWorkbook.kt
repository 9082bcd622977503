/*
 * Deletes a tenant's workbook by passing it to the native sync repository and returns the snapshot
 * from that call.
 */
package com.pelbevex.erp.feature.spreadsheets

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteWorkbook(graph: AppGraph, tenant: String, workbook: SpreadsheetWorkbook): NativeErpSnapshot {
    return graph.nativeSyncRepository.deleteSpreadsheetWorkbook(tenant, workbook)
}
