package com.pelbevex.erp.feature.templates

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/** Sizing unit, base size and accent colour used when drawing. */
internal class Pen(
    val u: Dp,
    val base: Float,
    val accent: Color,
)
