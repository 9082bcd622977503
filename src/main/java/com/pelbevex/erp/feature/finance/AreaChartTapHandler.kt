/*
 * Converts a tap on the area chart into the nearest point index and writes it to the shared picked
 * state.
 */
package com.pelbevex.erp.feature.finance

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * Tap handler for the area chart: picks the point nearest the tap, clamped to the valid indices.
 */
internal class AreaChartTapHandler(
    private val values: DoubleArray,
    private val picked: MutableIntState,
) {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures { o ->
            val leftPx = 44.dp.toPx()
            // Points span from the 44 dp left inset to the right edge; with fewer than two values
            // the step is 1 so the division stays finite. For example, 400 px of span over 5
            // values gives 100 px steps.
            val xStep = if (values.size > 1) (size.width - leftPx) / (values.size - 1) else 1f
            // Round half to even to the nearest point index.
            picked.intValue = Math.rint(((o.x - leftPx) / xStep).toDouble()).toInt().coerceIn(0, values.lastIndex.coerceAtLeast(0))
        }
    }
}
