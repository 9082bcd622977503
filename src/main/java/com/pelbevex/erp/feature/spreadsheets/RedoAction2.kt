/*
 * Like RedoAction, on invoke it hands redoStack, undoStack, draft and activeName to
 * workbookRedo, in that order.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.SpreadsheetWorkbook

/**
 * Since it is private and typed as () -> Unit, code in this file can pass it wherever a
 * no-argument callback is expected.
 */
private class RedoAction2(
    private val redoStack: MutableState<List<SpreadsheetWorkbook>>,
    private val undoStack: MutableState<List<SpreadsheetWorkbook>>,
    private val draft: MutableState<SpreadsheetWorkbook>,
    private val activeName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        workbookRedo(redoStack, undoStack, draft, activeName)
    }
}
