/*
 * Names a sheet layout's width, height, margins and gaps, all in millimetres.
 */
package com.pelbevex.erp.feature.supply

data class BarcodeSheetPreset(
    val title: String,
    val widthMm: Float,
    val heightMm: Float,
    val marginTopMm: Float,
    val marginSideMm: Float,
    val gapXMm: Float,
    val gapYMm: Float,
)
