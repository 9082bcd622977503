/*
 * Tells whether a selection covers one cell, a row, a column, or everything.
 */
package com.pelbevex.erp.feature.spreadsheets

internal enum class SpreadsheetSelectionKind {
    Cell,
    Row,
    Column,
    All
}
