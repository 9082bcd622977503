/*
 * Asks the engine to research the cleaned text together with the decision's sanitized query, and
 * returns its Result unchanged.
 */
package com.pelbevex.erp.feature.voice

import com.pelbevex.erp.ai.PelbevexWebResearchEngine

private suspend fun runWebResearch(
    engine: PelbevexWebResearchEngine,
    clean: String,
    webDecision: PelbevexWebResearchEngine.Decision,
): Result<PelbevexWebResearchEngine.ResearchBundle> = engine.research(
    clean,
    webDecision.sanitizedQuery,
)
