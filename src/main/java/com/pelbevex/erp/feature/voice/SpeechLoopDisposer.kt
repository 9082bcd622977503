/*
 * Destroys the captured speech loop on disposal, and clears the shared state only if it still
 * holds that same loop.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class SpeechLoopDisposer(
    private val loop: PelbevexNativeSpeechLoop?,
    private val speechLoop: MutableState<PelbevexNativeSpeechLoop?>,
) : DisposableEffectResult {
    override fun dispose() {
        loop?.destroy()
        if (speechLoop.value === loop) speechLoop.value = null
    }
}
