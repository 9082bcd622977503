/*
 * Names a sheet layout's width, height, margins and gaps, all in millimetres.
 */
package com.pelbevex.erp.feature.supply

data class BarcodeSheetPreset(
    val title: String,
    val widthMm: Float,
    val heightMm: Float,
    val marginTopMm: Float = 0f,
    val marginSideMm: Float = 0f,
    val gapXMm: Float = 0f,
    val gapYMm: Float = 0f,
)
