/*
 * Tears down a voice panel's live state when its Compose effect is disposed: it marks the panel
 * closed, stops running work and queued speech, resets utterance tracking, invalidates the current
 * turn, and stops neural voice last.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

private class VoiceStateReset(
    private val neuralVoice: PelbevexNeuralVoiceEngine,
    private val closed: MutableState<Boolean>,
    private val activeVoiceJob: MutableState<Job?>,
    private val activeStreamingSpeechCancel: MutableState<(() -> Unit)?>,
    private val activeStatusJob: MutableState<Job?>,
    private val bargeInMonitor: MutableState<PelbevexBargeInMonitor?>,
    private val pendingSpeechChunks: MutableState<List<String>>,
    private val pendingSpeechText: MutableState<String>,
    private val pendingSpeechTurnSerial: MutableLongState,
    private val activeUtteranceId: MutableState<String?>,
    private val activeUtterancePrefix: MutableState<String?>,
    private val utteranceStarted: MutableState<Boolean>,
    private val latencyTracker: VoiceTurnLatencyTracker,
    private val voiceRequestSerial: MutableLongState,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first, so checks such as the one in resumeNeuralReply treat the panel as closed
        // during teardown.
        closed.value = true
        activeVoiceJob.value?.cancel()
        activeVoiceJob.value = null
        // Each handle is cancelled or invoked before it is nulled, so a repeated disposal finds
        // nothing left to stop.
        activeStreamingSpeechCancel.value?.invoke()
        activeStreamingSpeechCancel.value = null
        activeStatusJob.value?.cancel()
        activeStatusJob.value = null
        bargeInMonitor.value?.stop()
        bargeInMonitor.value = null
        pendingSpeechChunks.value = emptyList()
        pendingSpeechText.value = ""
        pendingSpeechTurnSerial.longValue = 0L
        activeUtteranceId.value = null
        activeUtterancePrefix.value = null
        utteranceStarted.value = false
        // Invalidates the in-flight turn with the reason panel-disposed, after the speech turn
        // serial has been reset to 0.
        invalidateActiveTurn(
            latencyTracker,
            voiceRequestSerial,
            pendingSpeechTurnSerial,
            "panel-disposed",
        )
        neuralVoice.stop()
    }
}
