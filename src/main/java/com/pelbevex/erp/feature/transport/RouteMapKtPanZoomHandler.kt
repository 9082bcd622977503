/*
 * Turns transform gestures into camera changes: drags move the center in tile units, opposite to
 * the finger, and pinches accumulate until they step the integer zoom through setZoom.
 */
package com.pelbevex.erp.feature.transport

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntSize

// --- Map controls: pinch to zoom, drag to pan. ---
internal fun Modifier.panAndZoom(
    zoom: MutableIntState,
    tilePx: Float,
    size: MutableState<IntSize>,
    cx: MutableDoubleState,
    cy: MutableDoubleState,
): Modifier = pointerInput(Unit) {
    var pinch = 1f
    detectTransformGestures { centroid, pan, gestureZoom, _ ->
        cx.doubleValue -= pan.x / tilePx; cy.doubleValue -= pan.y / tilePx
        val n = (1 shl zoom.intValue).toDouble()
        cy.doubleValue = cy.doubleValue.coerceIn(0.0, n)            // no vertical wrap
        // gestureZoom is per event, so it is multiplied up; e.g. 1.2 × 1.3 = 1.56 passes 1.55,
        // zooms in one level and restarts pinch at 1.
        pinch *= gestureZoom
        if (pinch > 1.55f) { setZoom(tilePx, zoom, size, cx, cy, zoom.intValue + 1, centroid); pinch = 1f }
        if (pinch < 0.65f) { setZoom(tilePx, zoom, size, cx, cy, zoom.intValue - 1, centroid); pinch = 1f }
    }
}

/**
 * Changes the zoom level (clamped to 3..18) keeping the world point under [anchor], or under the
 * view centre when there is none, in place: the gesture handlers' form of RouteMap's setZoom.
 */
internal fun setZoom(
    tilePx: Float,
    zoom: MutableIntState,
    size: MutableState<IntSize>,
    cx: MutableDoubleState,
    cy: MutableDoubleState,
    z: Int,
    anchor: androidx.compose.ui.geometry.Offset?,
) {
    val to = z.coerceIn(3, 18)
    if (to == zoom.intValue) return
    val w = size.value.width / 2f
    val h = size.value.height / 2f
    val ax = (anchor?.x ?: w) - w
    val ay = (anchor?.y ?: h) - h
    val wx = cx.doubleValue + ax / tilePx
    val wy = cy.doubleValue + ay / tilePx
    val f = Math.pow(2.0, (to - zoom.intValue).toDouble())
    cx.doubleValue = wx * f - ax / tilePx
    cy.doubleValue = wy * f - ay / tilePx
    zoom.intValue = to
}
