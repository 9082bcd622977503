package com.pelbevex.erp.feature.voice

import com.pelbevex.erp.ai.AiRequest
import com.pelbevex.erp.ai.AiResponse
import com.pelbevex.erp.core.AppGraph

/** Requests one AI reply through the gateway. */
suspend fun liveTalkReply(graph: AppGraph, request: AiRequest): Result<AiResponse> =
    graph.aiGateway.chat(request)
