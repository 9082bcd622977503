/*
 * On disposal of the Compose effect, closes the captured voice-core session, doing nothing when it
 * is null.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.DisposableEffectResult

import com.pelbevex.erp.ai.PelbevexVoiceCoreSession

private class SessionDisposer(private val session: PelbevexVoiceCoreSession?) : DisposableEffectResult {
    override fun dispose() {
        session?.close()
    }
}
