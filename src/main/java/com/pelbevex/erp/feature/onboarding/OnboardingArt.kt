/*
 * The hero illustration's colours and small pieces for the onboarding screen: a mini line chart,
 * the phone mockup's figure rows and the desktop mockup's metric cards.
 */
package com.pelbevex.erp.feature.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelbevex.erp.ui.theme.PelbevexPalette
import com.pelbevex.erp.ui.theme.toned

// The illustration's colours, toned for the current appearance.
internal val PelbevexTeal: Color get() = PelbevexPalette.teal
internal val PelbevexTealDark: Color get() = toned(0xFF075E54)
internal val PelbevexTurmeric: Color get() = PelbevexPalette.turmeric
internal val SoftBlue: Color get() = toned(0xFF5B8DEF)

/** A small line chart of a fixed rising series, drawn to fill [modifier]. */
@Composable
internal fun MiniLineChart(modifier: Modifier, color: Color) {
    val points = remember { listOf(0.30f, 0.45f, 0.38f, 0.60f, 0.52f, 0.74f, 0.68f, 0.88f) }
    Canvas(modifier) {
        if (size.width <= 0f || size.height <= 0f) return@Canvas
        val step = size.width / (points.size - 1)
        val path = Path()
        points.forEachIndexed { i, v ->
            val x = i * step
            val y = size.height * (1f - v)
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        drawPath(path, color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round))
        drawCircle(color, radius = 2.5.dp.toPx(), center = Offset(size.width, size.height * (1f - points.last())))
    }
}

/** One figure row of the phone mockup: a coloured dot, a title and its value. */
@Composable
internal fun PhoneMetric(title: String, value: String, color: Color) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.08f)).padding(horizontal = 6.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(6.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(5.dp))
        Text(title, style = MaterialTheme.typography.labelSmall, color = toned(0xFF68747A), modifier = Modifier.weight(1f))
        Text(value, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold, color = color)
    }
}

/** One metric card of the desktop mockup: a title over a large value. */
@Composable
internal fun DesktopMetric(title: String, value: String, color: Color, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(10.dp), color = color.copy(alpha = 0.08f)) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            Text(title, style = MaterialTheme.typography.labelSmall, color = toned(0xFF68747A))
            Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Black, color = color)
        }
    }
}
