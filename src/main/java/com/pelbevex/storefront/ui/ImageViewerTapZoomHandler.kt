/*
 * Double-tap handler for an image viewer that toggles between unzoomed and zoomed through the
 * scale and offset state holders given by the caller.
 */
package com.pelbevex.storefront.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

private class ImageViewerTapZoomHandler(
    private val scaleDelegate: MutableFloatState,
    private val offsetDelegate: MutableState<Offset>,
) {
    suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = {
                if (scaleDelegate.floatValue > 1f) {
                    scaleDelegate.floatValue = 1f
                    offsetDelegate.value = Offset.Zero
                } else {
                    // Exactly 1 jumps to 2.5 and leaves the offset as it is.
                    scaleDelegate.floatValue = 2.5f
                }
            },
        )
    }
}
