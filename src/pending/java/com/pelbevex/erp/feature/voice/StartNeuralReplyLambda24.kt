/*
 * Exposes a (String) -> Unit callback that holds the start time, the latency tracker, a coroutine
 * scope and shared panel state. On each call it passes them, with the incoming string, to
 * realtimeVoicePanelStartNeuralReplyLambda119. startedAt is fixed when the object is built.
 * turnEndedAt and aiReplyReadyAt are shared MutableLongState holders, so their updates are visible
 * to the rest of the panel.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Single-string callback of the neural reply; forwards the text to the panel handler. */
internal class StartNeuralReplyLambda24(
    private val startedAt: Long,
    private val tracker: VoiceTurnLatencyTracker,
    private val scope: CoroutineScope,
    private val state3: MutableState<String>,
    private val turnEndedAt: MutableLongState,
    private val state5: MutableState<String>,
    private val state6: MutableState<String>,
    private val state7: MutableState<String>,
    private val state8: MutableState<String>,
    private val state9: MutableState<String>,
    private val state10: MutableState<String>,
    private val aiReplyReadyAt: MutableLongState,
    private val state12: MutableState<String>,
    private val state13: MutableState<String>,
    private val state14: MutableState<String>,
    private val state15: MutableState<String>
) : (String) -> Unit {
    /**
     * The incoming string goes last, after every captured field. The order must match the
     * handler's parameter list, because most fields share the MutableState<String> type and a swap
     * would not be caught at compile time.
     */
    override fun invoke(p1: String) = realtimeVoicePanelStartNeuralReplyLambda119(
        startedAt,
        tracker,
        scope,
        state3,
        turnEndedAt,
        state5,
        state6,
        state7,
        state8,
        state9,
        state10,
        aiReplyReadyAt,
        state12,
        state13,
        state14,
        state15,
        p1
    )
}
