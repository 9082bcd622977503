package com.pelbevex.erp.feature.ai

import com.pelbevex.erp.ai.PelbevexWebResearchEngine

// Runs the web research for the question with the sanitized query, keeping the engine's default for the rest.
internal suspend fun researchBundle(
    web: PelbevexWebResearchEngine,
    question: String,
    decision: PelbevexWebResearchEngine.Decision,
): Result<PelbevexWebResearchEngine.ResearchBundle> =
    web.research(question, decision.sanitizedQuery)
