/*
 * Draws two Compose canvas charts. LineChart places history and then forecast on one index axis
 * and scales every series to a shared value range that always includes zero. It shades the
 * confidence band, then strokes the dashed fit, the history and the forecast over it. Histogram
 * draws bars scaled to the largest count and marks zero when the bins span it.
 */
package com.pelbevex.erp.feature.decision

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.min

// Gráfico de histórico + pronóstico con banda de confianza y ajuste opcional (punteado).
@Composable
fun LineChart(
    history: List<Double>,
    forecast: List<Double>,
    lower: List<Double>,
    upper: List<Double>,
    fitted: List<Double?> = emptyList(),
) {
    val inkColor = decInk
    val accentColor = decAccent
    val accentBand = decAccent.copy(alpha = 0.14f)
    val mutedDashed = decMuted.copy(alpha = 0.6f)
    val gridColor = decLine
    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        // The range spans all four lists, so the band and the forecast stay inside the chart.
        val all = history + forecast + lower + upper
        if (all.isEmpty()) return@Canvas
        // lo is at most 0; if every value equals lo, hi becomes lo + 1 so y never divides by zero.
        val lo = min(0.0, all.min()); val hi = all.max().let { if (it <= lo) lo + 1.0 else it }
        val n = history.size + forecast.size
        // Forecast index i sits at history.size + i on this shared axis.
        fun x(i: Int) = if (n <= 1) 0f else i * size.width / (n - 1)
        // Deja un 4 % de margen inferior y usa el 92 % de la altura para los valores.
        fun y(v: Double) = (size.height - ((v - lo) / (hi - lo) * size.height * 0.92 + size.height * 0.04)).toFloat()
        for (k in 0..3) { val yy = size.height * k / 3f; drawLine(gridColor, Offset(0f, yy), Offset(size.width, yy), strokeWidth = 1f) }
        if (forecast.isNotEmpty()) {
            // Banda: sube por `upper` y vuelve por `lower` en sentido inverso.
            val band = Path().apply {
                // The band starts at the last history point, so a non-empty forecast needs a
                // non-empty history.
                moveTo(x(history.size - 1), y(history.last()))
                upper.forEachIndexed { i, v -> lineTo(x(history.size + i), y(v)) }
                for (i in lower.indices.reversed()) lineTo(x(history.size + i), y(lower[i]))
                close()
            }
            drawPath(band, accentBand)
        }
        fun series(values: List<Pair<Int, Double>>, color: Color, width: Float, dashed: Boolean = false) {
            if (values.size < 2) return
            val p = Path().apply { values.forEachIndexed { i, (ix, v) -> if (i == 0) moveTo(x(ix), y(v)) else lineTo(x(ix), y(v)) } }
            drawPath(p, color, style = Stroke(width = width,
                pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(10f, 8f)) else null))
        }
        // Los huecos (null) del ajuste se omiten conservando su índice.
        series(fitted.mapIndexedNotNull { i, v -> v?.let { i to it } }, mutedDashed, 2f, dashed = true)
        series(history.mapIndexed { i, v -> i to v }, inkColor, 4f)
        // Prepending the last history point joins the forecast line to the end of the history
        // line.
        series(listOf(history.size - 1 to history.last()) + forecast.mapIndexed { i, v -> (history.size + i) to v }, accentColor, 4f)
    }
}

@Composable
fun Histogram(
    bins: List<Pair<Double, Int>>,
) {
    val goodColor = decGood
    val badColor = decBad
    val inkColor = decInk
    Canvas(Modifier.fillMaxWidth().height(130.dp)) {
        if (bins.isEmpty()) return@Canvas
        // coerceAtLeast(1) keeps the divisor non-zero when every count is 0, so all bars are then
        // flat.
        val top = bins.maxOf { it.second }.coerceAtLeast(1)
        val w = size.width / bins.size
        bins.forEachIndexed { i, (low, c) ->
            val h = c.toFloat() / top * size.height * 0.95f
            // Colour follows each bin's lower bound, and the 1 px inset on each side leaves gaps
            // between bars.
            drawRect((if (low < 0.0) badColor else goodColor).copy(alpha = 0.75f),
                Offset(i * w + 1f, size.height - h), Size(w - 2f, h))
        }
        val lo = bins.first().first; val hi = bins.last().first
        // Línea del cero cuando el rango lo cruza.
        if (lo < 0.0 && hi > 0.0) {
            // Zero is interpolated between the first and last lower bounds across the bar centres:
            // bounds −2 and 2, width 500 and 5 bins (w = 100) give zx = 0.5 × 400 + 50 = 250.
            val zx = ((0.0 - lo) / (hi - lo) * (size.width - w) + w / 2f).toFloat()
            drawLine(inkColor, Offset(zx, 0f), Offset(zx, size.height), strokeWidth = 2f)
        }
    }
}
