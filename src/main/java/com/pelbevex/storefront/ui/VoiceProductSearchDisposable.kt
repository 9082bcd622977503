/*
 * Shuts down a voice session when its Compose effect is disposed.
 */
package com.pelbevex.storefront.ui

import androidx.compose.runtime.DisposableEffectResult

private class VoiceProductSearchDisposable(
    private val session: VoiceRecognitionSession
) : DisposableEffectResult {
    override fun dispose() {
        // Stop runs before destroy, so the session is told to halt before it is torn down.
        session.stop()
        session.destroy()
    }
}
