/*
 * Holds one spreadsheet sheet as an immutable value with sparse cells, sizes, column widths,
 * frozen panes and merged ranges. Edits return a new copy. Cell reads go through a position index
 * that is built on the first lookup. toJson writes optional keys only when they are set, and
 * fromJson fills in defaults and clamps values.
 */
package com.pelbevex.erp.data.model

import kotlin.math.max
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class SpreadsheetSheet(
    val name: String,
    val rowCount: Int = 20,
    val columnCount: Int = 8,
    val cells: List<SpreadsheetCell> = emptyList(),
    val columnWidths: Map<Int, Int> = emptyMap(),
    val frozenRows: Int = 0,
    val frozenColumns: Int = 0,
    val merges: List<SheetRange> = emptyList(),
) {
    /** Lazily built position index for cellAt(); powers O(1) lookups. */
    @Transient
    private var index: Map<Long, SpreadsheetCell>? = null

    /**
     * Returns the first merge in list order whose contains check accepts the position, or null if
     * none does.
     */
    fun mergeAt(row: Int, column: Int): SheetRange? =
        merges.firstOrNull { it.contains(row to column) }

    /**
     * Packs a position into one Long: row 3, column 5 gives 300005.
     */
    private fun key(row: Int, column: Int): Long = row.toLong() * 100000 + column

    private fun cellAt(row: Int, column: Int): SpreadsheetCell? {
        // Builds the index once per instance. Because copy() creates a new instance, each edit
        // starts with a null index. If two cells share a position, the later one wins.
        val map = index ?: HashMap<Long, SpreadsheetCell>(cells.size * 2).also { m ->
            cells.forEach { m[key(it.row, it.column)] = it }
            index = m
        }
        return map[key(row, column)]
    }

    fun rawAt(row: Int, column: Int): String = cellAt(row, column)?.raw.orEmpty()
    fun styleAt(row: Int, column: Int): SpreadsheetCellStyle? = cellAt(row, column)?.style

    /** Rows/columns up to the last one that holds a value (formatting-only cells don't count), at least 1. */
    fun usedRowCount(): Int = max(1, (cells.filter { it.raw.isNotBlank() }.maxOfOrNull { it.row } ?: 0) + 1)
    /**
     * For example, values only in columns 0 and 3 give 4.
     */
    fun usedColumnCount(): Int = max(1, (cells.filter { it.raw.isNotBlank() }.maxOfOrNull { it.column } ?: 0) + 1)

    fun columnWidth(column: Int, defaultWidth: Int = 112): Int = columnWidths[column] ?: defaultWidth

    /**
     * Keeps the cell's existing style, so changing the text keeps its formatting.
     */
    fun withCell(row: Int, column: Int, raw: String): SpreadsheetSheet =
        withCellContent(row, column, raw, styleAt(row, column))

    fun withCellContent(row: Int, column: Int, raw: String, style: SpreadsheetCellStyle?): SpreadsheetSheet {
        // Removes any existing cell at this position, so each position appears at most once.
        val remaining = cells.filterNot { it.row == row && it.column == column }
        // A default style is stored as null, so an empty cell with a default style is removed.
        val cleanStyle = style?.takeUnless { it.isDefault }
        // A styled-but-empty cell still records a delta, so formatting round-trips.
        val updatedCells = if (raw.isEmpty() && cleanStyle == null) remaining else
            remaining + SpreadsheetCell(row, column, raw, cleanStyle)
        // Grows the sheet to fit the cell but never shrinks it: writing row 25 into a 20-row sheet
        // gives rowCount 26.
        return copy(
            rowCount = max(rowCount, row + 1),
            columnCount = max(columnCount, column + 1),
            cells = updatedCells.sortedWith(compareBy<SpreadsheetCell> { it.row }.thenBy { it.column }),
        )
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("Name", name)
        .put("RowCount", rowCount)
        .put("ColumnCount", columnCount)
        .put("Cells", JSONArray().apply { cells.forEach { put(it.toJson()) } })
        .apply {
            // When a key is absent, fromJson falls back to its default.
            if (columnWidths.isNotEmpty()) {
                put("ColumnWidths", JSONObject().apply { columnWidths.forEach { (c, w) -> put(c.toString(), w) } })
            }
            if (frozenRows > 0) put("FrozenRows", frozenRows)
            if (frozenColumns > 0) put("FrozenColumns", frozenColumns)
            if (merges.isNotEmpty())
                put("Merges", JSONArray().apply {
                    merges.forEach { put(JSONObject().put("R1", it.r1).put("C1", it.c1).put("R2", it.r2).put("C2", it.c2)) }
                })
        }

    companion object {
        /**
         * Missing or malformed fields fall back to defaults instead of throwing, and a blank name
         * becomes Sheet1.
         */
        fun fromJson(json: JSONObject): SpreadsheetSheet {
            val cellArray = json.optJSONArray("Cells") ?: JSONArray()
            val cells = (0 until cellArray.length()).map { SpreadsheetCell.fromJson(cellArray.optJSONObject(it) ?: JSONObject()) }
            // Drops keys that are not integers and clamps widths to 40..480, so 600 becomes 480.
            val widths = json.optJSONObject("ColumnWidths")?.let { w ->
                w.keys().asSequence().mapNotNull { key -> key.toIntOrNull()?.let { it to w.optInt(key, 112).coerceIn(40, 480) } }.toMap()
            } ?: emptyMap()
            return SpreadsheetSheet(
                name = json.optString("Name", "Sheet1").ifBlank { "Sheet1" },
                rowCount = json.optInt("RowCount", 20).coerceIn(1, 2000),
                columnCount = json.optInt("ColumnCount", 8).coerceIn(1, 200),
                cells = cells,
                columnWidths = widths,
                frozenRows = json.optInt("FrozenRows", 0).coerceIn(0, 20),
                frozenColumns = json.optInt("FrozenColumns", 0).coerceIn(0, 10),
                merges = json.optJSONArray("Merges")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i ->
                        val o = arr.optJSONObject(i) ?: return@mapNotNull null
                        val r1 = o.optInt("R1", -1)
                        val c1 = o.optInt("C1", -1)
                        val r2 = o.optInt("R2", -1)
                        val c2 = o.optInt("C2", -1)
                        // Missing corners read as -1 and are rejected, and so are unordered or
                        // out-of-bounds ranges.
                        if (r1 >= 0 && c1 >= 0 && r2 >= r1 && c2 >= c1 && r2 < 2000 && c2 < 200)
                            SheetRange(r1, c1, r2, c2)
                        else null
                    }
                } ?: emptyList(),
            )
        }
    }
}
