/*
 * Turns one path string into two 24-by-24 vector icons that differ only in stroke width. Both
 * vectors are built eagerly in the constructor by the same private helper, so each glyph parses
 * its path twice.
 */
package com.pelbevex.erp.feature.home

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/* ── NAV GLYPHS ─────────────────────────────────────────────────────────────────
   Stroke-only paths on a 24-unit grid with round caps and joins, built at two
   stroke widths: a fine one and a firm one. */

class NavGlyph(name: String, path: String) {
    val fine = draw(name, path, strokeWidth = 1.4f)
    val firm = draw(name, path, strokeWidth = 2f)

    /**
     * The viewport and default size are both 24, so one path unit maps to one dp. Only a black
     * stroke is set and no fill, so shapes render as outlines.
     */
    private fun draw(name: String, path: String, strokeWidth: Float) =
        ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f
        ).addPath(
            pathData = addPathNodes(path),
            stroke = SolidColor(Color.Black),
            strokeLineWidth = strokeWidth,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
}
