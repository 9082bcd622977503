/*
 * Runs a streaming chat request, pushes each delta into a channel, and returns the final response.
 */
package com.pelbevex.erp.feature.voice

import com.pelbevex.erp.ai.AiRequest
import com.pelbevex.erp.ai.AiResponse
import com.pelbevex.erp.core.AppGraph
import kotlinx.coroutines.channels.Channel

/**
 * trySend never suspends the callback, so a delta is not delivered when the channel is full or
 * closed; getOrThrow rethrows a failed result.
 */
internal suspend fun streamAnswer(
    graph: AppGraph,
    request: AiRequest,
    deltas: Channel<String>,
): AiResponse = graph.realtimeVoiceStreamingAiProvider.chatStream(request) { delta ->
    deltas.trySend(delta)
}.getOrThrow()
