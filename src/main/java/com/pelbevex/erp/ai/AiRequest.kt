/*
 * Carries one chat message with its conversation, optional tenant, prior turns and model settings;
 * only conversationId and message lack defaults, so callers may pass just those two.
 */
package com.pelbevex.erp.ai

data class AiRequest(
    val conversationId: String,
    val message: String,
    val tenantId: String? = null,
    val history: List<AiHistoryMessage> = emptyList(),
    val provider: String = "pelbevex-private",
    val model: String? = null,
    val reasoningLevel: String = "medium",
    val speed: String = "fast",
    val containsAttachment: Boolean = false,
    val currentModule: String = "SmartAssistant",
    val currentPage: String = "SmartAssistant",
    val localErpContext: String? = null,
)
