/*
 * A disposable-effect result that releases an optional ToneGenerator when its effect leaves
 * composition.
 */
package com.pelbevex.erp.feature.supply

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Performs tone cleanup for barcode camera effects.
 */
class BarcodeCameraToneRelease(
    private val scope: DisposableEffectScope,
    private val tone: ToneGenerator?,
) : DisposableEffectResult {
    override fun dispose() {
        with(scope) {
            // A null tone does nothing, and any exception thrown by release is swallowed.
            runCatching { tone?.release() }
        }
    }
}
