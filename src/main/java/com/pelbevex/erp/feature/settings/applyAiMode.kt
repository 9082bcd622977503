/*
 * Takes no mode argument, so every call sets the same fixed AI mode.
 */
package com.pelbevex.erp.feature.settings

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.AiMode

/** Switch the AI mode to [AiMode.PELBEVEX_PRIVATE]. */
suspend fun applyAiMode(graph: AppGraph) {
    graph.settings.setAiMode(AiMode.PELBEVEX_PRIVATE)
}
