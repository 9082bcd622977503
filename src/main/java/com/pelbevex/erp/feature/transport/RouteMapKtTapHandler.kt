/*
 * Turns a tap into a latitude and longitude for the tap callback, and a double-tap into a
 * one-level zoom around the touch point.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize

/**
 * The tap's pixel offset from the view center, divided by tilePx, is added to the center tile
 * coordinates cx and cy before placeOf converts it.
 */
internal fun Modifier.tapToWeather(
    zoom: MutableIntState,
    tilePx: Float,
    size: MutableState<IntSize>,
    cx: MutableDoubleState,
    cy: MutableDoubleState,
    tap: State<(Double, Double) -> Unit>,
): Modifier = pointerInput(Unit) {
    // Longitude wrap example: 190 gives (540 + 190) % 360 − 180 = −170.
    detectTapGestures(
        // Double-tap zooms in around where you tapped.
        onDoubleTap = { setZoom(tilePx, zoom, size, cx, cy, zoom.intValue + 1, it) },
        onTap = { offset ->
            val wx = cx.doubleValue + (offset.x - size.value.width / 2f) / tilePx
            val py = cy.doubleValue + (offset.y - size.value.height / 2f) / tilePx
            val (lat, lng) = placeOf(wx, py, zoom.intValue)
            // Wrap the longitude into [-180, 180).
            tap.value(lat, (540.0 + lng) % 360.0 - 180.0)
        },
    )
}
