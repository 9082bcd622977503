/*
 * After a 450 ms pause, sets the voice UI to listening and resumes the speech loop, unless the
 * panel is closed or muted.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

private suspend fun resumeNeuralReply(
    closed: MutableState<Boolean>,
    muted: MutableState<Boolean>,
    voiceUiState: MutableState<String>,
    voiceUiMessage: MutableState<String>,
    speechLoop: MutableState<PelbevexNativeSpeechLoop?>,
) {
    delay(450L)
    // Checked after the delay, because the panel may be closed or muted during it.
    if (!closed.value && !muted.value) {
        voiceUiState.value = "listening"
        voiceUiMessage.value = "أستمع إليك — يمكنك المتابعة"
        resumeListening(closed, muted, speechLoop, 8L)
    }
}
