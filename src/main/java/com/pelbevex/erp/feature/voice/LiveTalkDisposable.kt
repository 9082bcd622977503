/*
 * Ties teardown of the speech recognizer and the voice output to Compose disposing the effect.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.DisposableEffectResult
import com.pelbevex.storefront.voice.PelbevexPrivateSpeechRecognizer

class LiveTalkDisposable(
    private val ears: PelbevexPrivateSpeechRecognizer,
    private val voice: LiveTalkVoice,
) : DisposableEffectResult {
    /**
     * The recognizer is destroyed first, then the voice is stopped.
     */
    override fun dispose() {
        ears.destroy()
        voice.stop()
    }
}
