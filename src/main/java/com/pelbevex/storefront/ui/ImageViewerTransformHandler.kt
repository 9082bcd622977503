/*
 * Pinch-and-drag handler for an image viewer that multiplies the stored scale by each gesture's
 * zoom factor and adds each pan to the stored offset.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private class ImageViewerTransformHandler(
    private val scaleDelegate: MutableFloatState,
    private val offsetDelegate: MutableState<Offset>,
) {
    suspend fun PointerInputScope.invoke() {
        detectTransformGestures(
            panZoomLock = false,
            onGesture = { _, pan, zoom, _ ->
                scaleDelegate.floatValue = (scaleDelegate.floatValue * zoom)
                    .coerceIn(1f, 5f)
                offsetDelegate.value = if (scaleDelegate.floatValue == 1f) {
                    // Once the scale lands on exactly 1, the offset is forced to zero so a fully
                    // zoomed-out image is recentred.
                    Offset.Zero
                } else {
                    // Above 1, each gesture's pan is added to the existing offset.
                    offsetDelegate.value + pan
                }
            },
        )
    }
}
