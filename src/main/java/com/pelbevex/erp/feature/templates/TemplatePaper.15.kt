/*
 * Draws decorative QR-style and barcode graphics on a Compose Canvas without any encoding library;
 * both scale to the canvas width and look identical on every render because their patterns are
 * fixed.
 */
package com.pelbevex.erp.feature.templates

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import java.util.Random

/** A deterministic fake QR code (no QR library) — finder patterns wired for a square, scannably-styled look. */
@Composable
fun FakeQr(size: Dp, color: Color = Ink) {
    Canvas(Modifier.size(size)) {
        val n = 21
        val cell = this.size.width / n
        // Pseudo-random matrix, seeded so it renders identically everywhere.
        val rnd = Random(2280L)
        for (y in 0 until n) for (x in 0 until n) {
            // Skips an 8x8 corner block per finder, the 7x7 pattern plus a one-cell blank border;
            // with n = 21, x > 12 starts the right block at column 13.
            val inFinder = (x < 8 && y < 8) || (x > n - 9 && y < 8) || (x < 8 && y > n - 9)
            if (!inFinder && rnd.nextBoolean()) {
                drawRect(color, Offset(x * cell, y * cell), Size(cell, cell))
            }
        }
        fun finder(ox: Int, oy: Int) {
            drawRect(color, Offset(ox * cell, oy * cell), Size(7 * cell, 7 * cell))
            // Layering dark 7x7, white 5x5 and dark 3x3 leaves a one-cell dark ring around a solid
            // centre.
            drawRect(Color.White, Offset((ox + 1) * cell, (oy + 1) * cell), Size(5 * cell, 5 * cell))
            drawRect(color, Offset((ox + 2) * cell, (oy + 2) * cell), Size(3 * cell, 3 * cell))
        }
        finder(0, 0)
        finder(n - 7, 0)
        finder(0, n - 7)
    }
}

/** A deterministic fake vertical barcode. */
@Composable
fun FakeBarcode(modifier: Modifier, color: Color = Ink) {
    Canvas(modifier) {
        val widths = listOf(2, 1, 1, 3, 1, 2, 1, 1, 2, 3, 1, 1, 2, 1, 3, 1, 2, 2, 1, 1, 3, 1, 1, 2, 1, 2, 3, 1, 1, 2, 1, 1, 3, 2, 1)
        val total = widths.sum()
        // Even indices are bars and odd ones gaps; one unit is width divided by the widths' sum
        // (57), so the bars always fill the width exactly.
        val unit = this.size.width / total
        var x = 0f
        widths.forEachIndexed { i, w ->
            if (i % 2 == 0) drawRect(color, Offset(x, 0f), Size(w * unit, size.height))
            x += w * unit
        }
    }
}
