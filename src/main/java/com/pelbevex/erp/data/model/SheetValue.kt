/*
 * Holds the kinds of result a formula can produce; Area stands for a rectangular range on a sheet,
 * bounded by inclusive corner rows and columns.
 */
package com.pelbevex.erp.data.model

sealed class SheetValue {
    object Empty : SheetValue()
    data class Num(val value: Double) : SheetValue()
    data class Text(val value: String) : SheetValue()
    data class Bool(val value: Boolean) : SheetValue()
    data class Err(val code: String) : SheetValue()
    class Area(val sheet: SpreadsheetSheet, val r1: Int, val c1: Int, val r2: Int, val c2: Int) : SheetValue() {
        val rows: Int get() = r2 - r1 + 1; val columns: Int get() = c2 - c1 + 1
    }
}
