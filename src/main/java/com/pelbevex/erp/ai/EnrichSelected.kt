/*
 * Runs enrichSource on every selected source at once on the IO dispatcher, and returns the results
 * in the same order as the input.
 */
package com.pelbevex.erp.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun PelbevexWebResearchEngine.enrichSelected(selected: List<PelbevexWebResearchEngine.WebSource>): List<PelbevexWebResearchEngine.WebSource> = coroutineScope {
    // If any enrichment throws, coroutineScope cancels the others and rethrows.
    selected.map { source -> async(Dispatchers.IO) { enrichSource(source) } }.awaitAll()
}
