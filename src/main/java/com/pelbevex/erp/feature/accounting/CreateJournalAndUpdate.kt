/*
 * Saves a journal entry built from the given lines. When the repository call succeeds, it stores
 * the returned snapshot, switches to the Journals tab, reports the entry number with the sync
 * message and closes the journal form.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.JournalEntryLine
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun createJournalAndUpdate(
    graph: AppGraph,
    tenantId: String,
    description: String,
    reference: String,
    lines: List<JournalEntryLine>,
    snapshotState: MutableState<NativeErpSnapshot?>,
    tabState: MutableState<AccountingTab>,
    messageState: MutableState<String?>,
    creatingJournalState: MutableState<Boolean>,
    savingEntryState: MutableState<Boolean>,
) {
    runCatching { graph.nativeSyncRepository.createJournalEntry(tenantId, description, reference, lines) }
        .onSuccess { (entry, updated) ->
            snapshotState.value = updated
            tabState.value = AccountingTab.Journals
            messageState.value = "تم حفظ القيد ${entry.entryNo}. ${updated.syncMessage}"
            creatingJournalState.value = false
        }
        .onFailure { messageState.value = it.message ?: "تعذر حفظ القيد." }
    // This is cleared after both success and failure, so the save control is always released.
    savingEntryState.value = false
}
