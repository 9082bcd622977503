/*
 * Pointer handler that observes one event per gesture and consumes nothing.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer input handler that runs a gesture block for every gesture in the accounting window.
 */
internal val AwaitEachGestureHandler: suspend PointerInputScope.() -> Unit = {
    awaitEachGesture {
        // After this one event the block ends, and awaitEachGesture waits for every pointer to
        // lift before restarting.
        awaitPointerEvent()
    }
}
