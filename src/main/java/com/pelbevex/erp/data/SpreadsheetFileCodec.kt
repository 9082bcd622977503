/*
 * Converts spreadsheet workbooks to and from CSV text, hands XLSX reading and writing to
 * SpreadsheetXlsx, and renders every sheet to PDF pages. The object keeps no state, so each call
 * stands alone. toCsv and toPdf size a sheet the same way: they take the larger of the declared
 * row or column count and the highest occupied index plus one. This means cells that lie outside
 * the declared bounds are still output.
 */
package com.pelbevex.erp.data

import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import com.pelbevex.erp.data.model.SpreadsheetCell
import com.pelbevex.erp.data.model.SpreadsheetFormulaEngine
import com.pelbevex.erp.data.model.SpreadsheetSheet
import com.pelbevex.erp.data.model.SpreadsheetWorkbook
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import javax.xml.parsers.ParserConfigurationException
import kotlin.math.max
import kotlin.math.min
import org.xml.sax.SAXException

object SpreadsheetFileCodec {
    /**
     * Only non-empty parsed values become cells, and the sheet is at least 20 rows by 8 columns.
     * For example, 3 CSV rows with a widest row of 10 values give a 20 by 10 sheet. The third
     * workbook argument is a fixed string.
     */
    fun fromCsv(workbookNo: String, name: String, text: String): SpreadsheetWorkbook {
        val rows = parseCsv(text)
        val cells = mutableListOf<SpreadsheetCell>()
        rows.forEachIndexed { r, row -> row.forEachIndexed { c, value ->
            if (value.isNotEmpty()) cells += SpreadsheetCell(r, c, value)
        } }
        val sheet = SpreadsheetSheet("Sheet1", max(20, rows.size), max(8, rows.maxOfOrNull { it.size } ?: 0), cells)
        return SpreadsheetWorkbook(workbookNo, name, "\u0646\u0634\u0637", Instant.now().toString(), sheet.name, listOf(sheet))
    }

    fun toCsv(sheet: SpreadsheetSheet): String {
        // With no cells, maxOfOrNull gives -1, so -1 + 1 = 0 and the declared count is used.
        val rowCount = max(sheet.rowCount, (sheet.cells.maxOfOrNull { it.row } ?: -1) + 1)
        val colCount = max(sheet.columnCount, (sheet.cells.maxOfOrNull { it.column } ?: -1) + 1)
        return buildString {
            for (r in 0 until rowCount) {
                // Every output line has exactly colCount comma-separated fields, even where
                // trailing cells hold nothing.
                append((0 until colCount).joinToString(",") { c -> csvEscape(sheet.rawAt(r, c)) })
                append('\n')
            }
        }
    }

    fun toXlsx(workbook: SpreadsheetWorkbook): ByteArray = SpreadsheetXlsx.write(workbook)

    @Throws(IOException::class, ParserConfigurationException::class, SAXException::class)
    fun fromXlsx(workbookNo: String, name: String, bytes: ByteArray): SpreadsheetWorkbook = SpreadsheetXlsx.read(workbookNo, name, bytes)

    fun toPdf(workbook: SpreadsheetWorkbook): ByteArray {
        val document = PdfDocument()
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9f }
        val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10f; isFakeBoldText = true }
        val pageWidth = 595
        val pageHeight = 842
        val marginX = 28f
        val marginY = 30f
        val cellHeight = 20f
        val cellWidth = 88f
        // Each sheet is cut into tiles of at most 33 rows by 6 columns, with one tile per page.
        // Page numbers keep counting across sheets.
        val maxRowsPerPage = 33
        val maxColsPerPage = 6
        var pageNumber = 1
        workbook.sheets.forEach { sheet ->
            val rowCount = max(sheet.rowCount, (sheet.cells.maxOfOrNull { it.row } ?: -1) + 1)
            val colCount = max(sheet.columnCount, (sheet.cells.maxOfOrNull { it.column } ?: -1) + 1)
            // This is ceiling division. For example, 40 rows give (40 + 32) / 33 = 2 row pages.
            val rowPages = ((rowCount + maxRowsPerPage - 1) / maxRowsPerPage)
            val colPages = ((colCount + maxColsPerPage - 1) / maxColsPerPage)
            // Column tiles form the outer loop, so all row pages for columns A to F come before
            // any page for the next six columns.
            for (cp in 0 until colPages) {
                for (rp in 0 until rowPages) {
                    val page = document.startPage(PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber++).create())
                    val canvas = page.canvas
                    canvas.drawText("${workbook.name} — ${sheet.name}", marginX, 22f, headerPaint)
                    val startCol = cp * maxColsPerPage
                    val endCol = min(colCount, startCol + maxColsPerPage)
                    val startRow = rp * maxRowsPerPage
                    val endRow = min(rowCount, startRow + maxRowsPerPage)
                    for (col in startCol until endCol) {
                        val x = marginX + (col - startCol) * cellWidth
                        // The shared paint is switched to STROKE for the border and back to FILL
                        // before the text. Without the reset, the labels would be drawn as
                        // outlines.
                        headerPaint.style = Paint.Style.STROKE
                        canvas.drawRect(x, marginY, x + cellWidth, marginY + cellHeight, headerPaint)
                        headerPaint.style = Paint.Style.FILL
                        canvas.drawText(SpreadsheetFormulaEngine.columnName(col), x + 4f, marginY + 14f, headerPaint)
                    }
                    for (row in startRow until endRow) {
                        // Data rows start one cellHeight below marginY because the column-letter
                        // band fills that first strip. With 33 rows the last row ends at 30 + 20 +
                        // 660 = 710.
                        val y = marginY + cellHeight + (row - startRow) * cellHeight
                        for (col in startCol until endCol) {
                            val x = marginX + (col - startCol) * cellWidth
                            textPaint.style = Paint.Style.STROKE
                            canvas.drawRect(x, y, x + cellWidth, y + cellHeight, textPaint)
                            textPaint.style = Paint.Style.FILL
                            // Newlines are flattened and the text is cut to 15 characters so that
                            // each value stays on one line inside its 88-wide box.
                            val text = SpreadsheetFormulaEngine.display(sheet, row, col).replace("\n", " ").take(15)
                            canvas.drawText(text, x + 3f, y + 14f, textPaint)
                        }
                    }
                    document.finishPage(page)
                }
            }
        }
        // The document is closed only after writeTo has copied the pages into memory.
        val out = ByteArrayOutputStream(); document.writeTo(out); document.close(); return out.toByteArray()
    }

    /**
     * This is a single-pass state machine. A quote toggles quoted mode, and inside quotes a
     * doubled quote yields one literal quote. Commas and line breaks split values only outside
     * quotes.
     */
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<MutableList<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder(); var quoted = false; var i = 0
        while (i < text.length) {
            val ch = text[i]
            when {
                ch == '"' && quoted && i + 1 < text.length && text[i + 1] == '"' -> { cell.append('"'); i++ }
                ch == '"' -> quoted = !quoted
                ch == ',' && !quoted -> { row += cell.toString(); cell.clear() }
                (ch == '\n' || ch == '\r') && !quoted -> { if (ch == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++; row += cell.toString(); cell.clear(); rows += row; row = mutableListOf() }
                else -> cell.append(ch)
            }
            i++
        }
        // A last row with no trailing newline is flushed here. Text that ends in a newline adds no
        // empty row, and empty input returns an empty list.
        if (cell.isNotEmpty() || row.isNotEmpty()) { row += cell.toString(); rows += row }
        return rows
    }

    private fun csvEscape(value: String): String {
        val escaped = value.replace("\"", "\"\"")
        // Quotes are doubled first, then the value is wrapped if it contains a comma, line break
        // or quote. For example, a"b becomes "a""b".
        return if (escaped.any { it == ',' || it == '\n' || it == '\r' || it == '"' }) "\"$escaped\"" else escaped
    }
}
