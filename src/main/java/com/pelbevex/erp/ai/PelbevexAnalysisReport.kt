/*
 * Bundles an analysis message with two string lists, tools and suggestions.
 */
package com.pelbevex.erp.ai

data class PelbevexAnalysisReport(
    val message: String,
    val tools: List<String>,
    val suggestions: List<String>,
)
