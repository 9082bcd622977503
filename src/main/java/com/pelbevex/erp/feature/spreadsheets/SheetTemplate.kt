/*
 * Describes a workbook template by its id, display text, group, accent color and feature labels,
 * plus a build function that turns an owner string into a SpreadsheetWorkbook.
 */
package com.pelbevex.erp.feature.spreadsheets

import androidx.compose.ui.graphics.Color

import com.pelbevex.erp.data.model.SpreadsheetWorkbook

data class SheetTemplate private constructor(
    val id: String,
    val title: String,
    val description: String,
    val group: String,
    val accent: Color,
    val features: List<String>,
    val build: (owner: String) -> SpreadsheetWorkbook
)
