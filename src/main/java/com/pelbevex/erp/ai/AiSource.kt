/*
 * Describes one source cited by an AI answer, with optional details.
 */
package com.pelbevex.erp.ai

data class AiSource(
    val id: String,
    val title: String,
    val sourceType: String,
    val sourceRef: String? = null,
    val module: String? = null,
    val score: Double? = null
)
