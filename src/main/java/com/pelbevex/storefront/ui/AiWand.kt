/*
 * Draws a magic-wand icon on a Compose Canvas that fills the modifier's size. It paints a gradient
 * shaft, a translucent overlay near the shaft's head, and three concave four-point stars built by
 * sparkPath. Positions are fractions of width and height, while stroke widths and star radii scale
 * with the shorter side.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * A magic wand: an angled shaft with a fading tip and four-point stars around
 * the top. The shaft and the large star use the [colors] gradient.
 */
@Composable
fun AiWand(
    modifier: Modifier,
    colors: List<Color> = listOf(Color(0xFF0F766E), Color(0xFF4338CA)),
    tip: Color = Color(0xFFFFFFFF),
    spark: Color = Color(0xFFE45454),
    smallSpark: Color = Color(0xFF16A34A),
) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // On a 200×100 canvas u is 100, so the shaft is 13 px wide and the large star's radius is
        // 20.
        val u = minOf(w, h)
        val tail = Offset(w * 0.14f, h * 0.86f)
        val head = Offset(w * 0.62f, h * 0.38f)
        val shaft = u * 0.13f
        val shaftBrush = Brush.linearGradient(
            colors = colors,
            start = tail,
            end = head,
        )
        // Shaft — the gradient.
        drawLine(shaftBrush, tail, head, strokeWidth = shaft, cap = StrokeCap.Round)
        // Translucent tip over the last fifth of the shaft.
        val tipStart = Offset(
            head.x - (head.x - tail.x) * 0.2f,
            head.y - (head.y - tail.y) * 0.2f,
        )
        // On a 100×100 canvas, tipStart is (52.4, 47.6), which is 20% back from head (62, 38).
        // Because it is drawn after the shaft, it covers the shaft's centre.
        drawLine(
            color = tip.copy(alpha = 0.85f),
            start = tipStart,
            end = head,
            strokeWidth = shaft * 0.5f,
            cap = StrokeCap.Round,
        )
        // Primary four-point star — reversed gradient.
        val big = sparkPath(Offset(w * 0.78f, h * 0.22f), u * 0.20f)
        // The gradient spans the star's corner region with reversed colors, so it runs opposite to
        // the shaft's.
        drawPath(
            big,
            brush = Brush.linearGradient(
                colors = colors.reversed(),
                start = Offset(w * 0.58f, 0f),
                end = Offset(w, h * 0.44f),
            ),
        )
        // Companion sparks in the spark and smallSpark colors.
        drawPath(sparkPath(Offset(w * 0.42f, h * 0.16f), u * 0.085f), color = spark)
        drawPath(sparkPath(Offset(w * 0.86f, h * 0.58f), u * 0.07f), color = smallSpark)
    }
}

/** A four-point star with concave sides centred at [c] with outer radius [r]. */
private fun DrawScope.sparkPath(c: Offset, r: Float): Path = Path().apply {
    val k = 0.08f // pinch toward the centre
    moveTo(c.x, c.y - r)
    // Each curve runs to the next outer point: top, right, bottom, left. Its control points sit
    // close to the centre, which bends every side inward.
    cubicTo(c.x + r * k, c.y - r * 0.32f, c.x + r * 0.32f, c.y - r * k, c.x + r, c.y)
    cubicTo(c.x + r * 0.32f, c.y + r * k, c.x + r * k, c.y + r * 0.32f, c.x, c.y + r)
    cubicTo(c.x - r * k, c.y + r * 0.32f, c.x - r * 0.32f, c.y + r * k, c.x - r, c.y)
    cubicTo(c.x - r * 0.32f, c.y - r * k, c.x - r * k, c.y - r * 0.32f, c.x, c.y - r)
    close()
}
