/*
 * Holds one preview cell's display text, optional style and numeric flag.
 */
package com.pelbevex.erp.feature.spreadsheets

import com.pelbevex.erp.data.model.SpreadsheetCellStyle

internal class PreviewCell(
    val text: String,
    val style: SpreadsheetCellStyle?,
    val numeric: Boolean
)
