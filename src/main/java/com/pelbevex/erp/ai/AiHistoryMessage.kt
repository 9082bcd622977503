/*
 * Holds one earlier chat turn, its role and text, for AiRequest.history.
 */
package com.pelbevex.erp.ai

data class AiHistoryMessage(
    val role: String,
    val content: String,
)
