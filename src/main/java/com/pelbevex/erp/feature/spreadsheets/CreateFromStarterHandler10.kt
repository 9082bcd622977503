/*
 * Builds a callback that takes one workbook argument and passes it to createFromStarter as the
 * starter. The callback also passes the captured graph, tenant, scope and state holders.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * The state holders are captured when the callback is built, so it always writes into these
 * MutableState instances.
 */
internal fun createFromStarterHandler(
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
