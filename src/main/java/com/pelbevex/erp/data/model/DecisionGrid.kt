/*
 * Keeps a table of text cells with row and column labels. Cells are read as numbers only when
 * asked, and every edit builds a new grid by copy. All numeric reads go through text, so ragged,
 * short or missing cell rows read as zeros instead of failing. alignedTo and squareTo rebuild the
 * grid around a new label list, keeping cells by position, not by name. toJson and fromJson
 * round-trip the three lists as-is.
 */
package com.pelbevex.erp.data.model

import java.math.BigDecimal
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Two-dimensional grid of raw text cells. [cells] is indexed `[row][col]`; readers parse
 * leniently (blank/bad → 0).
 *
 * Immutable: every edit returns a new grid.
 */
data class DecisionGrid(
    val rows: List<String>,
    val cols: List<String>,
    val cells: List<List<String>>,
) {
    // ---- lenient numeric access ----
    fun text(r: Int, c: Int): String = cells.getOrNull(r)?.getOrNull(c) ?: ""
    /**
     * Trims before parsing, so " 2.5 " reads as 2.5, while "abc", "" or an out-of-range cell read
     * as 0.0.
     */
    fun num(r: Int, c: Int): Double = text(r, c).trim().toDoubleOrNull() ?: 0.0
    /**
     * The length follows cols rather than the stored row, so a short stored row comes back padded
     * with zeros.
     */
    fun row(r: Int): List<Double> = cols.indices.map { num(r, it) }
    /**
     * Always gives rows.size lists of cols.size values, whatever shape cells has.
     */
    fun numbers(): List<List<Double>> = rows.indices.map { row(it) }

    // ---- edits (each returns a new grid) ----
    fun set(r: Int, c: Int, v: String): DecisionGrid = copy(
        cells = List(maxOf(cells.size, r + 1)) { i ->
            val row = cells.getOrNull(i) ?: emptyList()
            if (i == r) List(maxOf(row.size, c + 1)) { j -> if (j == c) v else row.getOrNull(j) ?: "" } else row
        },
    )

    /**
     * An out-of-range index matches no label, so the grid is returned unchanged and nothing
     * throws.
     */
    fun renameRow(r: Int, v: String): DecisionGrid = copy(rows = rows.mapIndexed { i, s -> if (i == r) v else s })
    fun renameCol(c: Int, v: String): DecisionGrid = copy(cols = cols.mapIndexed { i, s -> if (i == c) v else s })

    fun addRow(name: String, fill: String = "0"): DecisionGrid =
        copy(rows = rows + name, cells = cells + listOf(List(cols.size) { fill }))

    /**
     * Drops the label and the cell row at the same index, so labels and cell rows stay paired.
     */
    fun removeRow(r: Int): DecisionGrid =
        copy(rows = rows.filterIndexed { i, _ -> i != r }, cells = cells.filterIndexed { i, _ -> i != r })

    fun addCol(name: String, fill: String = "0"): DecisionGrid =
        copy(cols = cols + name, cells = cells.map { it + fill })

    fun removeCol(c: Int): DecisionGrid =
        copy(cols = cols.filterIndexed { i, _ -> i != c }, cells = cells.map { row -> row.filterIndexed { i, _ -> i != c } })

    /**
     * Re-column to [names]: existing cells keep their position, missing cells get [fill].
     * An empty row list becomes a single unnamed row.
     */
    fun alignedTo(names: List<String>, fill: String): DecisionGrid {
        val rs = if (rows.isEmpty()) listOf("") else rows
        // Cells are kept by position, not by name: cols [a,b,c] aligned to [x,y] keep the first
        // two cells under the new labels and drop the third, while four names add fill at index 3.
        return DecisionGrid(rs, names, rs.indices.map { r -> names.indices.map { c -> cells.getOrNull(r)?.getOrNull(c) ?: fill } })
    }

    /**
     * Re-square to [names] (used as both rows and cols), preserving existing cells by position
     * and filling missing ones from [fill] (row, col).
     */
    fun squareTo(names: List<String>, fill: (row: Int, col: Int) -> String): DecisionGrid =
        DecisionGrid(names, names, names.indices.map { r ->
            names.indices.map { c -> cells.getOrNull(r)?.getOrNull(c) ?: fill(r, c) }
        })

    // ---- JSON round-trip ----
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("rows", JSONArray(rows))
        .put("cols", JSONArray(cols))
        .put("cells", JSONArray(cells.map { JSONArray(it) }))

    companion object {
        val EMPTY = DecisionGrid(emptyList(), emptyList(), emptyList())

        /** Build a grid from a flat row-major numeric array; missing values become "0". */
        fun of(rows: List<String>, cols: List<String>, vararg values: Number): DecisionGrid =
            DecisionGrid(rows, cols, rows.indices.map { r -> cols.indices.map { c -> values.getOrNull(r * cols.size + c)?.let { numText(it) } ?: "0" } })

        /** Single-row grid with one unnamed row. */
        fun line(cols: List<String>, vararg values: Number): DecisionGrid = of(listOf(""), cols, *values)

        // 2.50 gives "2.5" and 100.0 gives "100" rather than "1E+2". A NaN or infinite value makes
        // BigDecimal.valueOf throw NumberFormatException.
        fun numText(v: Number): String = BigDecimal.valueOf(v.toDouble()).stripTrailingZeros().toPlainString()

        fun fromJson(j: JSONObject): DecisionGrid {
            // A missing array yields an empty list, and each entry is read with optString.
            fun strs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }
            // A missing "cells" key gives no cell rows. Counts are not checked against rows or
            // cols, and the lenient readers absorb any mismatch.
            val cells = j.optJSONArray("cells")
            return DecisionGrid(
                rows = strs(j.optJSONArray("rows")),
                cols = strs(j.optJSONArray("cols")),
                cells = (0 until (cells?.length() ?: 0)).map { strs(cells!!.optJSONArray(it)) },
            )
        }
    }
}
