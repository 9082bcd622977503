/*
 * Maps a tap on the combo chart to a month bar index and toggles the shared picked state with it.
 */
package com.pelbevex.erp.feature.finance

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.floor

/**
 * Tap handler for the combo chart: picks the month under the tap, or clears the pick (-1) when the
 * tap misses every month or hits the month already picked.
 */
internal class ComboChartTapHandler(
    private val months: List<String>,
    private val picked: MutableIntState,
) {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures { o ->
            val leftPx = 44.dp.toPx()
            val bw = (size.width - leftPx) / months.size.coerceAtLeast(1)
            // floor rounds down, so with 50 px bars an offset of -30 px gives -0.6 → -1
            // and an offset of 130 px gives 2.6 → 2.
            val i = floor((o.x - leftPx) / bw).toInt()
            picked.intValue = if (i in months.indices && picked.intValue != i) i else -1
        }
    }
}
