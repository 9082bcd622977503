/*
 * Saves a tenant's workbook through the native sync repository and returns the snapshot that the
 * save produces.
 */
package com.pelbevex.erp.feature.spreadsheets

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun saveWorkbook(graph: AppGraph, tenant: String, saved: SpreadsheetWorkbook): NativeErpSnapshot {
    return graph.nativeSyncRepository.saveSpreadsheetWorkbook(tenant, saved)
}
