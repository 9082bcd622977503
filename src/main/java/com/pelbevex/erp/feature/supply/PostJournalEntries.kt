/*
 * Posts journal entries for one tenant in a single repository call and returns the snapshot it
 * yields.
 */
package com.pelbevex.erp.feature.supply

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.JournalEntry
import com.pelbevex.erp.data.sync.NativeErpSnapshot

/**
 * The list is passed through as given, so an empty list also reaches the repository.
 */
suspend fun postJournalEntries(
    graph: AppGraph,
    tenant: String,
    entries: List<JournalEntry>,
): NativeErpSnapshot = graph.nativeSyncRepository.postJournalEntries(tenant, entries)
