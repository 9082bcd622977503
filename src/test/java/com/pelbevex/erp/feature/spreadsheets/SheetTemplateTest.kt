/*
 * Builds the budget template and checks that its formula cells compute from typed figures.
 */
package com.pelbevex.erp.feature.spreadsheets

import com.pelbevex.erp.data.model.SpreadsheetFormulaEngine
import org.junit.Assert.assertEquals
import org.junit.Test

/** A workbook started from a template computes its own figures (new from template). */
class SheetTemplateTest {
    @Test
    fun budgetRowsShowTheVarianceAndTheTotals() {
        val budget = SheetTemplate.all.first { it.id == "budget" }.build("شركة")
        var sheet = budget.sheets.single()
        // Rows 4 and 5 get figures in columns 1 and 2. Column 3 then shows 1000 - 750 = 250 and
        // 300 - 400 = -100, and row 9 totals them to 150.
        sheet = sheet.withCell(4, 1, "1000").withCell(4, 2, "750").withCell(5, 1, "300").withCell(5, 2, "400")
        assertEquals("250", SpreadsheetFormulaEngine.display(sheet, 4, 3))
        assertEquals("-100", SpreadsheetFormulaEngine.display(sheet, 5, 3))
        assertEquals("150", SpreadsheetFormulaEngine.display(sheet, 9, 3))
    }
}
