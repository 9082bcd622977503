/*
 * Wraps createFromStarter in a callback that takes a starter workbook. The graph, tenant,
 * coroutine scope and screen state holders are bound in advance.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * Every invocation reuses the same captured scope and MutableState objects, so a caller must
 * rebuild the callback to target different ones.
 */
internal fun createFromStarterAction(
    graph: AppGraph,
    tenant: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    snapshotState: MutableState<NativeErpSnapshot?>,
    errorState: MutableState<String?>,
    sectionState: MutableState<SheetsSection>,
    editingState: MutableState<SpreadsheetWorkbook?>,
): (SpreadsheetWorkbook) -> Unit = { starter ->
    createFromStarter(graph, tenant, scope, refreshing, snapshotState, errorState, sectionState, editingState, starter)
}
