package com.pelbevex.erp.feature.voice

import com.pelbevex.erp.ai.AiResponse
import com.pelbevex.erp.core.AppGraph

/** Sends the cleaned transcript as one turn of the live conversation and returns the reply. */
internal suspend fun liveAnswer(
    graph: AppGraph,
    sessionConversationId: String,
    clean: String
): AiResponse? = graph.liveClient.turn(sessionConversationId, clean)
