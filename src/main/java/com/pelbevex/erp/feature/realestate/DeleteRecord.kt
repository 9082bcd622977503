/*
 * Deletes one record through the sync repository. It then stores the returned snapshot and the
 * done text in Compose state, or the error's message if the call throws.
 */
package com.pelbevex.erp.feature.realestate

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteRecord(graph: AppGraph, tenant: String, record: SyncedRecord, done: String, snapshot: MutableState<NativeErpSnapshot>, message: MutableState<String>) = runCatching {
    graph.nativeSyncRepository.deleteRecord(tenant, record)
}.onSuccess {
    snapshot.value = it
    message.value = done
}.onFailure {
    // The fixed text covers a null exception message; the snapshot keeps its previous value.
    message.value = it.message ?: "تعذر الحذف."
}
