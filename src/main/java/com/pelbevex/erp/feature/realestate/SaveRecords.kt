/*
 * Saves the records one at a time through the sync repository. On success it publishes the last
 * returned snapshot and the done text to Compose state; on failure it publishes the error's
 * message.
 */
package com.pelbevex.erp.feature.realestate

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

// Each save returns a fresh snapshot; the one from the last save is kept.
internal suspend fun saveRecords(records: List<SyncedRecord>, snapshot: MutableState<NativeErpSnapshot>, graph: AppGraph, tenant: String, done: String, message: MutableState<String>) = runCatching {
    // The fold starts from the current snapshot, so an empty list still succeeds: the snapshot
    // stays as it was and done is shown.
    records.fold(snapshot.value) { _, record ->
        graph.nativeSyncRepository.saveRecord(tenant, record)
    }
}.onSuccess {
    // This runs only if every save succeeded. A throwing save stops the fold and leaves the
    // snapshot unchanged.
    snapshot.value = it
    message.value = done
}.onFailure {
    // The fixed text covers exceptions whose message is null.
    message.value = it.message ?: "تعذر الحفظ."
}
