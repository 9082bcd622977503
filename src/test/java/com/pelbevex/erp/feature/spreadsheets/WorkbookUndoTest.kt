/*
 * Checks undo and redo on plain mutable states, with a blank workbook on the undo stack and an
 * edited one as the draft.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.runtime.mutableStateOf
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Undo and redo in the workbook editor. */
class WorkbookUndoTest {
    @Test
    fun undoRestoresTheEarlierDraftAndRedoBringsTheEditBack() {
        val blank = SpreadsheetWorkbook.empty("WB-1")
        val edited = blank.copy(sheets = blank.sheets.map { it.withCell(0, 0, "42") })
        val undo = mutableStateOf(listOf(blank))
        val redo = mutableStateOf(emptyList<SpreadsheetWorkbook>())
        val draft = mutableStateOf(edited)
        val active = mutableStateOf("Sheet1")

        // Undo moves the blank back into draft. workbookRedo takes the stacks in the opposite
        // order and brings the edit back.
        workbookUndo(undo, redo, draft, active)
        assertEquals("", draft.value.sheets.first().rawAt(0, 0))
        assertTrue(undo.value.isEmpty())

        workbookRedo(redo, undo, draft, active)
        assertEquals("42", draft.value.sheets.first().rawAt(0, 0))
        assertTrue(redo.value.isEmpty())
    }
}
