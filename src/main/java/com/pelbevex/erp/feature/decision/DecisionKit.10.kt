/*
 * Plots a numeric series and a task schedule with Compose Canvas drawing. Curve joins (x, y) pairs
 * into a stroked path placed by curveX and curveY and can mark the point nearest a chosen x. Gantt
 * lays out one labelled row per task and hands each bar to drawGanttBar. All drawing uses the
 * current canvas pixel size, so shapes rescale with the layout.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

/**
 * Draws a 120dp-tall line chart whose x range runs from the first point's x to the last point's x,
 * so points outside that range land past the canvas edges.
 */
@Composable
fun Curve(points: List<Pair<Double, Double>>, best: Double?) {
    val ink = getDecInk()
    val accent = getDecGood()
    Canvas(Modifier.fillMaxWidth().height(120.dp)) {
        // One point cannot form a segment, so empty and single-point lists draw nothing.
        if (points.size < 2) return@Canvas
        val x0 = points.first().first
        val x1 = points.last().first
        val lo = points.minOf { it.second }
        // A flat curve still gets a non-zero vertical range.
        val hi = points.maxOf { it.second }.let { if (it <= lo) lo + 1.0 else it }
        // The first point starts the path and each later point adds a straight segment, in list
        // order.
        val p = Path()
        points.forEachIndexed { i, (x, y) ->
            if (i == 0) {
                p.moveTo(curveX(x0, x1 - x0, x), curveY(lo, hi - lo, y))
            } else {
                p.lineTo(curveX(x0, x1 - x0, x), curveY(lo, hi - lo, y))
            }
        }
        drawPath(p, ink, style = Stroke(4f))
        // Marks the point whose x is nearest to the best value.
        if (best != null) {
            // On ties the first matching point wins, and the size check above means this is never
            // null here.
            val nearest = points.minByOrNull { abs(it.first - best) }
            if (nearest != null) {
                drawCircle(accent, 9f, Offset(curveX(x0, x1 - x0, nearest.first), curveY(lo, hi - lo, nearest.second)))
            }
        }
    }
}

/** Draws one schedule row as a bar scaled to [total]; rows in [critical] use the bad colour. */
private fun drawGanttBar(total: Double, critical: Set<Int>, i: Int, bad: Color, muted: Color, start: Double, length: Double, drawScope: DrawScope) {
    val width = drawScope.size.width
    val height = drawScope.size.height
    // Example: total 10, start 2, length 3 on a 200px canvas gives a bar from x 40 to 100. The bar
    // fills the middle 60% of the height and is at least 3px wide, so zero-length rows stay
    // visible.
    val on = bad.takeIf { i in critical } ?: muted
    drawScope.drawRect(on, topLeft = Offset((start / total * width).toFloat(), (height * 0.2).toFloat()), size = Size(((length / total * width).toFloat()).coerceAtLeast(3f), (height * 0.6).toFloat()))
}
@Composable
fun Gantt(rows: List<Triple<String, Double, Double>>, critical: Set<Int>, total: Double) {
    val bad = getDecBad()
    val ghost = getDecMuted().copy(alpha = 0.5f)
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        rows.forEachIndexed { i, (name, start, length) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontSize = 12.sp, color = getDecInk(), modifier = Modifier.width(92.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Keying remember on every value the draw reads rebuilds the lambda only when one
                // of them changes, so recomposition does not hand Canvas a new lambda each time.
                val onDraw: DrawScope.() -> Unit = remember(total, critical, i, bad, ghost, start, length) {
                    { drawGanttBar(total, critical, i, bad, ghost, start, length, this) }
                }
                Canvas(Modifier.weight(1f).height(14.dp), onDraw = onDraw)
            }
        }
    }
}

/**
 * Maps x0 to the left edge and x0 + span to the right edge, linearly.
 */
private fun DrawScope.curveX(x0: Double, span: Double, value: Double): Float =
    (((value - x0) / span) * size.width).toFloat()

/**
 * Maps lo to 95% of the height and lo + range to 5%, because screen y grows downward. For example,
 * height 100, lo 0, range 10 and value 5 give 100 - 45 - 5 = 50.
 */
private fun DrawScope.curveY(lo: Double, range: Double, value: Double): Float =
    (size.height - ((value - lo) / range) * size.height * 0.9 - size.height * 0.05).toFloat()
