/*
 * Lays out a template sheet one step at a time. Every method calls set, merge or copy and stores
 * the returned sheet back into the sheet property, so the finished sheet is read from that
 * property after the last call. The higher-level helpers combine set and merge with fixed styles.
 * Header, table and total write bold or styled cells; title, banner and kpi add the larger display styles.
 */
package com.pelbevex.erp.feature.spreadsheets

import com.pelbevex.erp.data.model.SheetRange
import com.pelbevex.erp.data.model.SpreadsheetCellStyle
import com.pelbevex.erp.data.model.SpreadsheetSheet

/** Builder used to lay out a template sheet cell by cell. */
internal class Tpl(name: String, columns: Int, rows: Int = 40) {
    /**
     * Holds the sheet as built so far, starting with the given size; rows defaults to 40 when not
     * passed.
     */
    var sheet = SpreadsheetSheet(name = name, rowCount = rows, columnCount = columns)

    fun set(r: Int, c: Int, raw: String, style: SpreadsheetCellStyle? = null) {
        sheet = sheet.withCellContent(r, c, raw, style)
    }

    fun widths(vararg w: Int) {
        // Replaces all earlier widths at once, with argument i becoming column i: widths(120, 80)
        // maps column 0 to 120 and column 1 to 80.
        sheet = sheet.copy(columnWidths = w.withIndex().associate { it.index to it.value })
    }

    fun merge(r1: Int, c1: Int, r2: Int, c2: Int) {
        // Adds this range to the merges already recorded rather than replacing them.
        sheet = sheet.copy(merges = sheet.merges + SheetRange(r1, c1, r2, c2))
    }

    fun freeze(rows: Int) {
        // Overwrites any earlier frozen-row count instead of adding to it.
        sheet = sheet.copy(frozenRows = rows)
    }

    fun title(text: String, subtitle: String?, accent: String, span: Int) {
        set(0, 0, text, SpreadsheetCellStyle(bold = true, fontColor = accent, fontSize = 20))
        // The end column is span - 1, so span 5 merges columns 0 through 4 of row 0.
        merge(0, 0, 0, span - 1)
        // Without a subtitle, row 1 is left untouched for the caller's own content.
        if (subtitle != null) {
            set(1, 0, subtitle, SpreadsheetCellStyle(fontColor = "#6B7280", fontSize = 10))
            merge(1, 0, 1, span - 1)
        }
    }

    /** A colored banner row spanning [span] columns. */
    fun banner(text: String, subtitle: String?, fill: String, tint: String, span: Int) {
        // Every spanned cell gets the fill, so the whole band is colored; only column 0 carries
        // the text, and the other cells get empty strings.
        for (c in 0 until span) {
            set(0, c, if (c == 0) text else "", SpreadsheetCellStyle(bold = true, fontColor = "#FFFFFF", fillColor = fill, fontSize = 18))
        }
        merge(0, 0, 0, span - 1)
        if (subtitle != null) {
            // The subtitle row swaps roles: the banner's fill becomes the font color and tint
            // becomes the background.
            for (c in 0 until span) {
                set(1, c, if (c == 0) subtitle else "", SpreadsheetCellStyle(fontColor = fill, fillColor = tint, fontSize = 10))
            }
            merge(1, 0, 1, span - 1)
        }
    }

    /** Bold, centered column headers in [font] on [fill], starting at column [c0]. */
    fun header(r: Int, c0: Int, labels: List<String>, fill: String, font: String = "#FFFFFF") {
        // Label i lands in column c0 + i, so three labels at c0 = 1 fill columns 1 to 3.
        labels.forEachIndexed { i, label ->
            set(r, c0 + i, label, SpreadsheetCellStyle(bold = true, fontColor = font, fillColor = fill, align = "center"))
        }
    }

    /**
     * Write a block of data rows. Cell formats align to columns; when [zebra]
     * is set, every odd row takes it as fill in place of the format's fill.
     */
    fun table(r0: Int, c0: Int, rows: List<List<String>>, formats: List<SpreadsheetCellStyle> = emptyList(), zebra: String? = null) {
        // A row with more cells than formats has entries gets the default style for the extra
        // columns.
        rows.forEachIndexed { rowIndex, row ->
            row.forEachIndexed { colIndex, text ->
                val base = formats.getOrNull(colIndex) ?: SpreadsheetCellStyle()
                // rowIndex counts from 0 within this block, not from r0, so with zebra set, the
                // block's second, fourth and later even-numbered rows use zebra and the rest keep
                // the format's fill.
                val fill = if (zebra != null && rowIndex % 2 == 1) zebra else base.fillColor
                set(r0 + rowIndex, c0 + colIndex, text, base.copy(fillColor = fill))
            }
        }
    }

    /** A KPI tile: label row + a formula-driven value, colored [accent]. */
    fun kpi(r: Int, c: Int, label: String, formula: String, accent: String, format: SpreadsheetCellStyle? = null, tint: String = "#F3F4F6") {
        set(r, c, label, SpreadsheetCellStyle(fontColor = "#6B7280", fillColor = tint, align = "center", fontSize = 9))
        set(r + 1, c, formula, (format ?: SpreadsheetCellStyle()).copy(bold = true, fontColor = accent, fillColor = tint, align = "center", fontSize = 15))
    }

    /** A bold shaded total row starting at column [c0]. */
    fun total(r: Int, c0: Int, values: List<String>, fill: String, formats: List<SpreadsheetCellStyle> = emptyList(), font: String = "#1F2937") {
        // Each value keeps the other properties of its format, but bold, font color and fill are
        // always replaced with the given values.
        values.forEachIndexed { i, text ->
            val base = formats.getOrNull(i) ?: SpreadsheetCellStyle()
            set(r, c0 + i, text, base.copy(bold = true, fontColor = font, fillColor = fill))
        }
    }
}
