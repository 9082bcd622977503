/*
 * Fills column A with numbers and column B with formulas, then reads each cell back as display
 * text through the formula engine. Each withCellContent call returns a sheet that the test keeps,
 * so the writes chain.
 */
package com.pelbevex.erp.data.model

import org.junit.Assert.assertEquals
import org.junit.Test

/** The formula engine under the spreadsheets: references, ranges, functions and errors. */
class SpreadsheetFormulaTest {

    @Test
    fun formulasOverCellsAndRanges() {
        var sheet = SpreadsheetSheet("ورقة1")
        // Row and column indexes are zero-based, so rows 0–2 of column 0 are A1:A3 = 10, 20, 30.
        listOf("10", "20", "30").forEachIndexed { r, v -> sheet = sheet.withCellContent(r, 0, v, null) }
        sheet = sheet.withCellContent(0, 1, "=SUM(A1:A3)*2", null)
            .withCellContent(1, 1, "=IF(A1>5,\"كبير\",\"صغير\")", null)
            .withCellContent(2, 1, "=AVERAGE(A1:A3)", null)
            .withCellContent(3, 1, "=A1/0", null)
            .withCellContent(4, 1, "=SUMIF(A1:A3,\">15\")", null)
            .withCellContent(5, 1, "=B1+B3", null)
        // (10 + 20 + 30) × 2 = 120.
        assertEquals("120", SpreadsheetFormulaEngine.display(sheet, 0, 1))
        assertEquals("كبير", SpreadsheetFormulaEngine.display(sheet, 1, 1))
        assertEquals("20", SpreadsheetFormulaEngine.display(sheet, 2, 1))
        assertEquals("#DIV/0!", SpreadsheetFormulaEngine.display(sheet, 3, 1))
        // Without a separate sum range, SUMIF adds the tested cells themselves: 20 + 30 = 50.
        assertEquals("50", SpreadsheetFormulaEngine.display(sheet, 4, 1))
        // B1 + B3 = 120 + 20, a formula built on the results of other formulas.
        assertEquals("140", SpreadsheetFormulaEngine.display(sheet, 5, 1))
        // Filling the SUM down shifts its relative references by one row.
        assertEquals("=SUM(A2:A4)*2", SpreadsheetFormulaEngine.offsetFormula("=SUM(A1:A3)*2", rows = 1, columns = 0))
    }

    @Test
    fun fixedDecimalsRoundTheWrittenHalfUp() {
        // The double 2.675 sits just below 2.675 in binary, so only rounding the decimal as
        // written gives 2.68.
        assertEquals("2.68", SpreadsheetNumberFormat.fixed(2.675, 2))
    }
}
