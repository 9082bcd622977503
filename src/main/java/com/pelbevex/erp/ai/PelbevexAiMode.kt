/*
 * Forwards one AI-mode question to the app graph's AI gateway and returns the reply text, throwing
 * if the gateway result is a failure.
 */
package com.pelbevex.erp.ai

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.storefront.ui.AiModeLevel
import com.pelbevex.storefront.ui.AiModeMessage

object PelbevexAiMode {
    /**
     * Only the last 12 history turns and the first 12,000 context characters are sent. Fast, Auto
     * and Deep map to low, medium and high reasoning.
     */
    suspend fun ask(graph: AppGraph, tenantId: String, module: String, conversationId: String, question: String, level: AiModeLevel, history: List<AiModeMessage>, context: String): String =
        graph.aiGateway.chat(AiRequest(
            conversationId, question,
            tenantId, history.takeLast(12).map { AiHistoryMessage(if (it.fromUser) "user" else "assistant", it.text) }, "auto",
            reasoningLevel = when(level) { AiModeLevel.Fast -> "low"; AiModeLevel.Auto -> "medium"; AiModeLevel.Deep -> "high" },
            speed = when(level) { AiModeLevel.Fast -> "fast"; AiModeLevel.Auto -> "balanced"; AiModeLevel.Deep -> "thorough" },
            currentModule = module, currentPage = "$module/AiMode", localErpContext = context.take(12_000),
        )).getOrThrow().message
}
