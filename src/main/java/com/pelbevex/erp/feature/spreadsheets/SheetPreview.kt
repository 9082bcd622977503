/*
 * Bundles a sheet with its preview cells keyed by Long, plus used row and column counts.
 */
package com.pelbevex.erp.feature.spreadsheets

import com.pelbevex.erp.data.model.SpreadsheetSheet

internal class SheetPreview(
    val sheet: SpreadsheetSheet,
    val cells: Map<Long, PreviewCell>,
    val usedRows: Int,
    val usedCols: Int
)
