package com.pelbevex.erp.feature.ai

/** One saved chat. */
internal data class AiConversation(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val lines: List<AiChatLine>
)
