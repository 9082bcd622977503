/*
 * A no-argument function object that, when invoked, passes the editor's redo, undo, draft and
 * active-name states to workbookRedo.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.SpreadsheetWorkbook

private class RedoAction(
    private val redoStack: MutableState<List<SpreadsheetWorkbook>>,
    private val undoStack: MutableState<List<SpreadsheetWorkbook>>,
    private val draft: MutableState<SpreadsheetWorkbook>,
    private val activeName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // The call gets redoStack first and undoStack second, the same order as the constructor
        // parameters.
        workbookRedo(redoStack, undoStack, draft, activeName)
    }
}
