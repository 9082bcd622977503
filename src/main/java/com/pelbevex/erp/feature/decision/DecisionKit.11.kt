/*
 * Converts a task's start and duration into horizontal pixels in proportion to the chart's total
 * span, and fills the full height of the draw area.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.ranges.coerceAtLeast

// Draws one Gantt row's bar, scaled against the chart total; rows on the critical path use the alert colour.
private fun DrawScope.drawGanttBar(
    maxFinish: Double,
    critical: Set<Int>,
    i: Int,
    bad: Color,
    muted: Color,
    es: Double,
    length: Double,
) {
    // Floors the divisor so a zero total cannot divide by zero.
    val m = maxFinish.coerceAtLeast(1e-9)
    val fillColor = if (i in critical) bad else muted
    val startX = (es / m * size.width).toFloat()
    // The 3px minimum keeps zero-length tasks visible: length 0 still draws 3px wide.
    val barW = (length / m * size.width).toFloat().coerceAtLeast(3f)
    drawRoundRect(
        color = fillColor,
        topLeft = Offset(startX, 0f),
        size = Size(barW, size.height),
        cornerRadius = CornerRadius(6f, 6f),
    )
}
