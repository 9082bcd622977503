/*
 * Turns the per-chunk neural reply callback into an object that implements (Int, String) -> Unit,
 * so it can go wherever that function type is expected. Each call hands the captured values and
 * both arguments to realtimeVoicePanelStartNeuralReplyLambda117.
 */
package com.pelbevex.erp.feature.voice

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/** Per-chunk callback of the neural reply; forwards the chunk index and text to the panel handler. */
class StartNeuralReplyLambda22(
    private val startedAt: Long,
    private val counter: Ref.IntRef,
    private val chunks: List<String>,
    private val speechText: MutableState<String>,
    private val startedAtState: MutableLongState,
    private val onSpeech: (String) -> Unit,
    private val speaking: MutableState<Boolean>
) : (Int, String) -> Unit {
    /**
     * counter is a shared Ref.IntRef box, so a change the handler makes to its element is kept
     * across calls and seen by every holder of the same box.
     */
    override fun invoke(p1: Int, p2: String) = realtimeVoicePanelStartNeuralReplyLambda117(
        startedAt,
        counter,
        chunks,
        speechText,
        startedAtState,
        onSpeech,
        speaking,
        p1,
        p2
    )
}
