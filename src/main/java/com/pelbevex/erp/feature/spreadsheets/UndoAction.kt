/*
 * A no-argument function object that, when invoked, passes the same four editor states to
 * workbookUndo, with undoStack listed before redoStack.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.data.model.SpreadsheetWorkbook

private class UndoAction(
    private val undoStack: MutableState<List<SpreadsheetWorkbook>>,
    private val redoStack: MutableState<List<SpreadsheetWorkbook>>,
    private val draft: MutableState<SpreadsheetWorkbook>,
    private val activeName: MutableState<String>,
) : () -> Unit {
    /**
     * The class holds the MutableState objects themselves rather than their values, so each call
     * uses whatever the states contain at that moment.
     */
    override fun invoke() {
        workbookUndo(undoStack, redoStack, draft, activeName)
    }
}
