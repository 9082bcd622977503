/*
 * Wraps a no-argument callback as a () -> Unit object. It keeps a fixed copy of startedAt and
 * text, plus references to shared Compose state holders, and gives them all to
 * realtimeVoicePanelStartNeuralReplyLambda118 on every call. Because the MutableState and
 * MutableLongState fields are references, anything the handler writes to them is seen by every
 * other holder of the same state.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/** No-argument callback of the neural reply; forwards the captured panel state to the panel handler. */
internal class StartNeuralReplyLambda23(
    private val startedAt: Long,
    private val text: String,
    private val closed: MutableState<Boolean>,
    private val turnEndedAt: MutableLongState,
    private val onTranscript: (String) -> Unit,
    private val uiState: MutableState<String>,
    private val onAssistantTranscript: (String) -> Unit,
    private val tracker: VoiceTurnLatencyTracker,
    private val state8: MutableState<String>,
    private val state9: MutableState<String>,
    private val state10: MutableState<String>,
    private val state11: MutableState<String>,
    private val state12: MutableState<String>,
    private val state13: MutableState<String>,
    private val state14: MutableState<String>,
    private val state15: MutableState<String>,
    private val state16: MutableState<String>
) : () -> Unit {
    /**
     * Arguments are passed by position. The nine numbered MutableState<String> fields and uiState
     * share one type, so reordering them still compiles but changes which state the handler reads
     * or writes.
     */
    override fun invoke() = realtimeVoicePanelStartNeuralReplyLambda118(
        startedAt,
        text,
        closed,
        turnEndedAt,
        onTranscript,
        uiState,
        onAssistantTranscript,
        tracker,
        state8,
        state9,
        state10,
        state11,
        state12,
        state13,
        state14,
        state15,
        state16
    )
}
