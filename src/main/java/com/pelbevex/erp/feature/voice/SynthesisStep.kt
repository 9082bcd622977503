/*
 * Sends a research bundle, rendered as a grounded prompt, to the app's AI gateway as a low-effort,
 * fast chat in the session's conversation, and returns the reply or null.
 */
package com.pelbevex.erp.feature.voice

import com.pelbevex.erp.ai.AiRequest
import com.pelbevex.erp.ai.AiResponse
import com.pelbevex.erp.ai.PelbevexWebResearchEngine
import com.pelbevex.erp.core.AppGraph

/**
 * No records are shared with the model, and getOrNull turns any gateway failure into null, which
 * callers must handle.
 */
private suspend fun requestSynthesis(
    graph: AppGraph,
    sessionConversationId: String,
    bundle: PelbevexWebResearchEngine.ResearchBundle,
    tenantId: String,
): AiResponse? = graph.aiGateway.chat(
    AiRequest(
        conversationId = sessionConversationId,
        message = bundle.toGroundedPrompt(),
        tenantId = tenantId,
        history = emptyList(),
        model = "pelbevex-native-only",
        reasoningLevel = "low",
        speed = "fast",
        currentModule = "RealtimeVoice/WebResearch",
        currentPage = "SmartAssistant/WebResearch",
    )
).getOrNull()
