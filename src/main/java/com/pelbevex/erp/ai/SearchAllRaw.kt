/*
 * Queries four search backends concurrently on the IO dispatcher and joins their raw results into
 * one list, without deduplicating or ranking them.
 */
package com.pelbevex.erp.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

private suspend fun PelbevexWebResearchEngine.searchAllRaw(providerQuery: String): List<PelbevexWebResearchEngine.WebSource> = coroutineScope {
    // The output keeps provider order, with DuckDuckGo HTML first, then Bing RSS, Lite and
    // Instant. One failing search cancels the rest.
    listOf(
        async(Dispatchers.IO) { searchDuckDuckGoHtml(providerQuery, 12) },
        async(Dispatchers.IO) { searchBingRss(providerQuery, 12) },
        async(Dispatchers.IO) { searchDuckDuckGoLite(providerQuery, 10) },
        async(Dispatchers.IO) { searchDuckDuckGoInstant(providerQuery, 10) }
    ).awaitAll().flatten()
}
