/*
 * Edits sheets and workbooks by returning changed copies of their cells, merges, column widths and
 * row or column counts. Cells are stored sparsely: a position with neither raw text nor a style is
 * left out of the list, and every rebuilt cell list is sorted by row and then by column. Row and
 * column inserts and deletes all go through one private routine, which rewrites formulas on every
 * sheet through the formula engine and moves cells, merges and widths only on the named sheet.
 * Sort, duplicate removal and filtering work on evaluated values from a fresh evaluation of the
 * workbook, not on raw text.
 */
package com.pelbevex.erp.data.model

/**
 * Pure workbook transformations (styling, sorting, fills, structure and
 * formula shift). Everything operates on immutable documents and returns the
 * new document.
 */
object SpreadsheetOperations {

    /**
     * Runs change on every position in the range, empty ones included, so styling a blank area
     * creates style-only cells. A result equal to the default style is stored as null, and a
     * position left with no text and no style is dropped. Row and column counts grow to cover the
     * range: styling up to row 9 on a 5-row sheet gives rowCount 10.
     */
    fun applyStyle(sheet: SpreadsheetSheet, range: SheetRange, change: (SpreadsheetCellStyle) -> SpreadsheetCellStyle): SpreadsheetSheet {
        val byPosition = sheet.cells.associateBy { it.row to it.column }.toMutableMap()
        for (row in range.r1..range.r2) for (col in range.c1..range.c2) {
            val existing = byPosition[row to col]
            val next = change(existing?.style ?: SpreadsheetCellStyle.DEFAULT)
            val style = if (next.isDefault) null else next
            val raw = existing?.raw.orEmpty()
            if (raw.isEmpty() && style == null) {
                byPosition.remove(row to col)
            } else {
                byPosition[row to col] = SpreadsheetCell(row, col, raw, style)
            }
        }
        // Cells are re-sorted by row, then column, which is the order every rebuilt list in this
        // object uses.
        return sheet.copy(
            rowCount = maxOf(sheet.rowCount, range.r2 + 1),
            columnCount = maxOf(sheet.columnCount, range.c2 + 1),
            cells = byPosition.values.sortedWith(compareBy({ it.row }, { it.column })),
        )
    }

    /** Toggle a boolean style attribute: all cells on -> turn off, else on. */
    fun toggle(
        sheet: SpreadsheetSheet,
        range: SheetRange,
        read: (SpreadsheetCellStyle) -> Boolean,
        write: (SpreadsheetCellStyle, Boolean) -> SpreadsheetCellStyle,
    ): SpreadsheetSheet {
        var allOn = true
        // Stops at the first cell whose attribute is off; a cell without a style is read with the
        // default style.
        loop@ for (row in range.r1..range.r2) for (col in range.c1..range.c2) {
            if (!read(sheet.styleAt(row, col) ?: SpreadsheetCellStyle.DEFAULT)) {
                allOn = false
                break@loop
            }
        }
        // Writes the negation to the whole range: if every cell was on, all turn off, otherwise
        // all turn on, including cells that were already on.
        return applyStyle(sheet, range) { write(it, !allOn) }
    }

    /** Clear contents (and formulas) but keep formatting. */
    fun clearContents(sheet: SpreadsheetSheet, range: SheetRange): SpreadsheetSheet =
        sheet.copy(cells = sheet.cells.mapNotNull { cell ->
            if (range.contains(cell.row to cell.column)) {
                // Styled cells stay as empty-text cells so their format survives; unstyled cells
                // are removed to keep the list sparse.
                if (cell.style != null) cell.copy(raw = "") else null
            } else cell
        })

    /** Clear formatting but keep contents. */
    fun clearFormats(sheet: SpreadsheetSheet, range: SheetRange): SpreadsheetSheet =
        sheet.copy(cells = sheet.cells.mapNotNull { cell ->
            if (range.contains(cell.row to cell.column)) {
                // A cell with no text would hold nothing once its style is gone, so it is removed
                // instead.
                if (cell.raw.isEmpty()) null else cell.copy(style = null)
            } else cell
        })

    /** Clear contents and formatting alike. */
    fun clearAll(sheet: SpreadsheetSheet, range: SheetRange): SpreadsheetSheet =
        sheet.copy(cells = sheet.cells.filterNot { range.contains(it.row to it.column) })

    fun setColumnWidth(sheet: SpreadsheetSheet, range: SheetRange, width: Int): SpreadsheetSheet {
        val widths = sheet.columnWidths.toMutableMap()
        for (col in range.c1..range.c2) {
            // The requested width is clamped to 48..480 and applied to each column in the range; a
            // clamped value of 112 is recorded by removing the column's entry rather than storing
            // it.
            val dp = width.coerceIn(48, 480)
            if (dp == 112) widths.remove(col) else widths[col] = dp
        }
        return sheet.copy(columnWidths = widths)
    }

    fun merge(sheet: SpreadsheetSheet, range: SheetRange): SpreadsheetSheet {
        // A single cell cannot form a merge, so the sheet comes back unchanged.
        if (range.isSingleCell) return sheet
        // Any existing merge that touches the new range, even by a single cell, is discarded
        // before the new one is added, so merges never overlap.
        val merges = sheet.merges.filterNot { overlaps(it, range) } + range
        // Contents of hidden cells are dropped (anchor keeps its value).
        val cells = sheet.cells.mapNotNull { cell ->
            if (range.contains(cell.row to cell.column) && (cell.row != range.r1 || cell.column != range.c1)) {
                // Every cell but the top-left anchor loses its text; styled ones keep their format
                // as empty cells.
                if (cell.style != null) cell.copy(raw = "") else null
            } else cell
        }
        return sheet.copy(cells = cells, merges = merges)
    }

    /**
     * Removes every merge that overlaps the range, not only one that matches it exactly.
     */
    fun unmerge(sheet: SpreadsheetSheet, range: SheetRange): SpreadsheetSheet =
        sheet.copy(merges = sheet.merges.filterNot { overlaps(it, range) })

    /**
     * Bounds are inclusive on both ends, so rows 0..2 and 2..4 overlap at row 2.
     */
    fun overlaps(a: SheetRange, b: SheetRange): Boolean =
        a.r1 <= b.r2 && b.r1 <= a.r2 && a.c1 <= b.c2 && b.c1 <= a.c2

    // --- structure ----------------------------------------------------

    fun insertRows(workbook: SpreadsheetWorkbook, sheetName: String, at: Int, count: Int): SpreadsheetWorkbook =
        restructure(workbook, sheetName, rows = true, at = at, count = count)

    /**
     * Deletion is passed to the shared routine as a negative count; the column variants below
     * follow the same pattern.
     */
    fun deleteRows(workbook: SpreadsheetWorkbook, sheetName: String, at: Int, count: Int): SpreadsheetWorkbook =
        restructure(workbook, sheetName, rows = true, at = at, count = -count)

    fun insertColumns(workbook: SpreadsheetWorkbook, sheetName: String, at: Int, count: Int): SpreadsheetWorkbook =
        restructure(workbook, sheetName, rows = false, at = at, count = count)

    fun deleteColumns(workbook: SpreadsheetWorkbook, sheetName: String, at: Int, count: Int): SpreadsheetWorkbook =
        restructure(workbook, sheetName, rows = false, at = at, count = -count)

    private fun restructure(
        workbook: SpreadsheetWorkbook,
        sheetName: String,
        rows: Boolean,
        at: Int,
        count: Int,
    ): SpreadsheetWorkbook {
        // A zero count or a negative position returns the same workbook untouched.
        if (count == 0 || at < 0) return workbook
        // Every sheet is visited because a formula on any sheet may refer to the target sheet;
        // only the target sheet's cells change position.
        val sheets = workbook.sheets.map { sheet ->
            val isTarget = sheet.name == sheetName
            val cells = sheet.cells.mapNotNull { cell ->
                val shifted = SpreadsheetFormulaEngine.shiftForStructure(
                    cell.raw, sheet.name, sheetName, rows, at, count
                )
                // On the other sheets only the formula text changes; their cells, merges and sizes
                // stay where they are.
                if (!isTarget) return@mapNotNull cell.copy(raw = shifted)
                val line = if (rows) cell.row else cell.column
                val moved = when {
                    line < at -> line
                    // On insert, every line at or past the insertion point moves on by count.
                    count > 0 -> line + count
                    line < at - count -> return@mapNotNull null // deleted line
                    else -> line + count
                }
                if (rows) cell.copy(row = moved, raw = shifted) else cell.copy(column = moved, raw = shifted)
            }
            if (!isTarget) return@map sheet.copy(cells = cells)
            if (rows) {
                val newRowCount = (sheet.rowCount + count).coerceIn(1, 2000)
                sheet.copy(
                    rowCount = newRowCount,
                    cells = cells.sortedWith(compareBy({ it.row }, { it.column })),
                    merges = sheet.merges.mapNotNull { r ->
                        val span = shiftSpan(r.r1, r.r2, at, count)
                        // A merge lying entirely inside the deleted band becomes null and is
                        // dropped; other merges shift, shrink or grow as shiftSpan decides.
                        span?.let { r.copy(r1 = it.first, r2 = it.second) }
                    }
                )
            } else {
                // Stored widths follow their columns by the same rule as cells, and widths of
                // deleted columns are discarded.
                val newWidths = sheet.columnWidths.mapNotNull { (col, width) ->
                    when {
                        col < at -> col to width
                        count > 0 -> (col + count) to width
                        col < at - count -> null
                        else -> (col + count) to width
                    }
                }.toMap()
                sheet.copy(
                    columnCount = (sheet.columnCount + count).coerceIn(1, 200),
                    cells = cells.sortedWith(compareBy({ it.row }, { it.column })),
                    columnWidths = newWidths,
                    merges = sheet.merges.mapNotNull { r ->
                        val span = shiftSpan(r.c1, r.c2, at, count)
                        span?.let { r.copy(c1 = it.first, c2 = it.second) }
                    }
                )
            }
        }
        return workbook.copy(sheets = sheets)
    }

    /** Shift a 0-based span for insert (count > 0) or delete (count < 0). Null when fully deleted. */
    private fun shiftSpan(first: Int, last: Int, at: Int, count: Int): Pair<Int, Int>? {
        if (count > 0) {
            // Insert example with at 4 and count 3: span 2..6 straddles the insertion point and
            // grows to 2..9, span 4..6 shifts whole to 7..9, and span 0..3 stays.
            return when {
                last < at -> first to last
                first >= at -> (first + count) to (last + count)
                else -> first to (last + count) // insertion inside the span grows it
            }
        }
        // The last deleted line: for at 3 and count -2 it is 4.
        val removedEnd = at - count - 1
        // New position of a line, or -1 when it is deleted.
        fun keep(i: Int): Int = if (i < at) i else if (i > removedEnd) i + count else -1
        val survivors = (first..last).map { keep(it) }.filter { it >= 0 }
        if (survivors.isEmpty()) return null
        return survivors.first() to survivors.last()
    }

    // --- data tools ---------------------------------------------------

    /**
     * Sort the block's rows by the given column using evaluated values.
     * Header rows are excluded from the order. Returns the new sheet.
     */
    fun sort(
        workbook: SpreadsheetWorkbook,
        sheet: SpreadsheetSheet,
        range: SheetRange,
        byColumn: Int,
        ascending: Boolean,
        hasHeader: Boolean,
    ): SpreadsheetSheet {
        // A header row, when present, stays in place, and only rows firstDataRow..r2 are
        // reordered.
        val firstDataRow = range.r1 + (if (hasHeader) 1 else 0)
        // With fewer than two data rows there is nothing to reorder.
        if (firstDataRow >= range.r2) return sheet
        val evaluation = SpreadsheetEvaluation(workbook, sheet)
        val rows = (firstDataRow..range.r2).map { row -> row to evaluation.value(sheet, row, byColumn) }
        // sortedWith is stable, so rows with equal keys keep their original relative order.
        val sorted = rows.sortedWith(Comparator { a, b ->
            val x = a.second
            val y = b.second
            // Text that is blank counts as empty, the same as an absent cell.
            val xEmpty = x is SheetValue.Empty || (x is SheetValue.Text && x.value.isBlank())
            val yEmpty = y is SheetValue.Empty || (y is SheetValue.Text && y.value.isBlank())
            if (xEmpty && yEmpty) return@Comparator 0
            // The blank checks run before the direction is applied, so blanks stay at the bottom
            // in a descending sort too.
            if (xEmpty) return@Comparator 1 // blanks last in either direction
            if (yEmpty) return@Comparator -1
            var cmp = sortCompare(x, y)
            // Only non-empty comparisons are inverted, so a descending sort puts text before
            // numbers.
            if (!ascending) cmp = -cmp
            cmp
        }).map { it.first }
        return moveRows(sheet, range, firstDataRow, sorted)
    }

    /**
     * Numbers compare by value and come before any non-number; everything else compares by its
     * text form without regard to case, so "apple" and "Apple" tie.
     */
    private fun sortCompare(a: SheetValue, b: SheetValue): Int {
        val an = (a as? SheetValue.Num)?.value
        val bn = (b as? SheetValue.Num)?.value
        return when {
            an != null && bn != null -> an.compareTo(bn)
            an != null -> -1 // numbers before text
            bn != null -> 1
            else -> SpreadsheetFormulaEngine.text(a)
                .compareTo(SpreadsheetFormulaEngine.text(b), ignoreCase = true)
        }
    }

    private fun moveRows(sheet: SpreadsheetSheet, range: SheetRange, firstDataRow: Int, order: List<Int>): SpreadsheetSheet {
        // order[k] = original row that ends up at firstDataRow + k
        val mapping = order.withIndex().associate { (k, original) -> original to firstDataRow + k }
        // Only cells inside the range's columns move, so data to the left or right of the block
        // stays in its rows. Because order is a permutation of the data rows, no two cells land on
        // the same position.
        val cells = sheet.cells.map { cell ->
            if (cell.column in range.c1..range.c2 && mapping.containsKey(cell.row)) {
                cell.copy(row = mapping.getValue(cell.row))
            } else cell
        }
        return sheet.copy(cells = cells.sortedWith(compareBy({ it.row }, { it.column })))
    }

    /**
     * Remove duplicate rows comparing the given columns.
     * The first occurrence is kept and the block is compacted upward.
     * Returns (newSheet, removedCount).
     */
    fun removeDuplicates(
        workbook: SpreadsheetWorkbook,
        sheet: SpreadsheetSheet,
        range: SheetRange,
        columns: List<Int>,
        hasHeader: Boolean,
    ): Pair<SpreadsheetSheet, Int> {
        val firstDataRow = range.r1 + (if (hasHeader) 1 else 0)
        // Unlike sort, a single data row gets through here; it simply cannot be a duplicate.
        if (firstDataRow > range.r2) return sheet to 0
        val evaluation = SpreadsheetEvaluation(workbook, sheet)
        val seen = HashSet<List<String>>()
        val kept = mutableListOf<Int>()
        var removed = 0
        for (row in firstDataRow..range.r2) {
            // The key is the trimmed, lowercased text of each compared column's evaluated value,
            // so " ABC" and "abc" match.
            val key = columns.map { col ->
                SpreadsheetFormulaEngine.text(evaluation.value(sheet, row, col)).trim().lowercase()
            }
            // Rows whose compared columns are all empty are always kept and never counted, and an
            // empty column list keeps every row. seen.add returns false for a key already met,
            // which marks the later row as removed.
            if (key.all { it.isEmpty() } || seen.add(key)) kept += row else removed++
        }
        if (removed == 0) return sheet to 0
        // Rebuild the block's cells compacted at the top, honoring relocation
        // of formulas/styles with their row.
        val others = sheet.cells.filter { it.column !in range.c1..range.c2 || it.row !in firstDataRow..range.r2 }
        // The k-th kept row is written to firstDataRow + k. With data rows 4..8 and row 6 removed,
        // rows 7 and 8 move up to 6 and 7, and row 8 of the block ends up empty because others
        // left out all of the block's original cells.
        val relocated = kept.mapIndexed { index, origin ->
            sheet.cells.filter { it.row == origin && it.column in range.c1..range.c2 }
                .map { it.copy(row = firstDataRow + index) }
        }.flatten()
        val sheetAfter = sheet.copy(cells = (others + relocated).sortedWith(compareBy({ it.row }, { it.column })))
        return sheetAfter to removed
    }

    // --- fill ---------------------------------------------------------

    /** Copy the top row of the range down, shifting formula references. */
    fun fillDown(sheet: SpreadsheetSheet, range: SheetRange): SpreadsheetSheet {
        // A one-row range has nothing to fill.
        if (range.rows < 2) return sheet
        var result = sheet
        for (col in range.c1..range.c2) {
            // Source text and style are read from the original sheet, so writes into result never
            // change what is copied.
            val raw = sheet.rawAt(range.r1, col)
            val style = sheet.styleAt(range.r1, col)
            for (row in range.r1 + 1..range.r2) {
                // Each target gets the formula offset by its distance from the source row: a cell
                // three rows below gets dr = 3.
                result = result.withCellContent(
                    row, col,
                    SpreadsheetFormulaEngine.offsetFormula(raw, rows = row - range.r1, columns = 0),
                    style,
                )
            }
        }
        return result
    }

    /** Copy the left column of the range right, shifting formula references. */
    fun fillRight(sheet: SpreadsheetSheet, range: SheetRange): SpreadsheetSheet {
        // A one-column range has nothing to fill; the rest mirrors fillDown with column offsets.
        if (range.columns < 2) return sheet
        var result = sheet
        for (row in range.r1..range.r2) {
            val raw = sheet.rawAt(row, range.c1)
            val style = sheet.styleAt(row, range.c1)
            for (col in range.c1 + 1..range.c2) {
                result = result.withCellContent(
                    row, col,
                    SpreadsheetFormulaEngine.offsetFormula(raw, rows = 0, columns = col - range.c1),
                    style,
                )
            }
        }
        return result
    }

    // --- autosum ------------------------------------------------------

    /**
     * AutoSum: for a single cell it looks for the contiguous numeric block
     * above (then to the left) to build `=SUM(range)`; for a range it writes
     * a SUM in the line below each column. Returns the updated sheet and the
     * cell where focus should land.
     */
    fun autoSum(sheet: SpreadsheetSheet, range: SheetRange, function: String = "SUM"): Pair<SpreadsheetSheet, Pair<Int, Int>> {
        // A single cell receives a formula built from the adjacent numeric cells and is also the
        // cell returned for focus.
        if (range.isSingleCell) {
            val row = range.r1
            val col = range.c1
            // Vertical block above
            var top = row - 1
            // Walks upward while cells count as numeric. For a cell on row 5 with values on rows
            // 2..4 and a non-numeric row 1, top stops at 1 and the formula covers rows 2..4.
            while (top >= 0 && isNumberCell(sheet, top, col)) top--
            if (top < row - 1) {
                val formula = "=$function(${SpreadsheetFormulaEngine.rangeRef(top + 1, col, row - 1, col)})"
                return sheet.withCell(row, col, formula) to (row to col)
            }
            // Horizontal block to the left
            var left = col - 1
            // Reached only when the cell directly above is not numeric; the same walk then runs
            // leftward along the row.
            while (left >= 0 && isNumberCell(sheet, row, left)) left--
            if (left < col - 1) {
                val formula = "=$function(${SpreadsheetFormulaEngine.rangeRef(row, left + 1, row, col - 1)})"
                return sheet.withCell(row, col, formula) to (row to col)
            }
            // With no adjacent numeric block, an empty call is written for the user to complete.
            return sheet.withCell(row, col, "=$function()") to (row to col)
        }
        // Range: one SUM per column on the row below the range.
        var result = sheet
        // The aggregate row sits just below the range, and focus goes to its first column.
        val aggRow = range.r2 + 1
        for (col in range.c1..range.c2) {
            result = result.withCell(
                aggRow, col,
                "=$function(${SpreadsheetFormulaEngine.rangeRef(range.r1, col, range.r2, col)})"
            )
        }
        return result to (aggRow to range.c1)
    }

    private fun isNumberCell(sheet: SpreadsheetSheet, row: Int, col: Int): Boolean {
        val raw = sheet.rawAt(row, col).trim()
        // Any formula counts as numeric whatever it evaluates to; plain text counts only when the
        // formula engine parses it as a number.
        return raw.isNotEmpty() && (raw.startsWith("=") || SpreadsheetFormulaEngine.parseNumber(raw) != null)
    }

    // --- filter -------------------------------------------------------

    /** Row indexes to hide so that only rows whose column contains [text] (ci) stay visible. */
    fun filterRows(
        workbook: SpreadsheetWorkbook,
        sheet: SpreadsheetSheet,
        column: Int,
        text: String,
        fromRow: Int,
    ): Set<Int> {
        val needle = text.trim()
        // A blank filter hides nothing.
        if (needle.isEmpty()) return emptySet()
        val evaluation = SpreadsheetEvaluation(workbook, sheet)
        val hidden = HashSet<Int>()
        // Rows before fromRow, such as a header, are never hidden.
        for (row in fromRow until sheet.rowCount) {
            val shown = evaluation.display(sheet, row, column)
            // The match is a case-insensitive substring test on the displayed text, so "ab" keeps
            // a row that shows "CAB".
            if (!shown.contains(needle, ignoreCase = true)) hidden += row
        }
        return hidden
    }
}
