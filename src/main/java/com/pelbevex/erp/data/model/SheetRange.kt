/*
 * A rectangular block of cells with inclusive bounds. The constructor takes the corners as given,
 * while of orders any two corners so that r1 ≤ r2 and c1 ≤ c2.
 */
package com.pelbevex.erp.data.model

data class SheetRange(
    val r1: Int, val c1: Int, val r2: Int, val c2: Int
) {
    /**
     * This is an inclusive count, so r1=2 and r2=4 give 3 rows.
     */
    val rows: Int get() = r2 - r1 + 1
    val columns: Int get() = c2 - c1 + 1
    val isSingleCell: Boolean get() = r1 == r2 && c1 == c2

    fun contains(cell: Pair<Int, Int>) = cell.first in r1..r2 && cell.second in c1..c2
    fun label() = SpreadsheetFormulaEngine.rangeRef(r1, c1, r2, c2)

    companion object {
        fun of(aRow: Int, aColumn: Int, bRow: Int, bColumn: Int) =
            SheetRange(
                minOf(aRow, bRow), minOf(aColumn, bColumn),
                maxOf(aRow, bRow), maxOf(aColumn, bColumn)
            )

        fun cell(row: Int, column: Int) = SheetRange(row, column, row, column)
    }
}
