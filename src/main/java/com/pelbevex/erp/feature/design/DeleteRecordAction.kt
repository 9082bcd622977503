/*
 * Deletes a record through the sync repository and writes the outcome into Compose state. On
 * success, the returned snapshot replaces the current one and editing is cleared. On failure, only
 * the error message is set.
 */
package com.pelbevex.erp.feature.design

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteRecordAction(graph: AppGraph, tenant: String, record: SyncedRecord, snapshotState: MutableState<NativeErpSnapshot>, editingState: MutableState<SyncedRecord?>, messageState: MutableState<String?>) {
    runCatching {
        graph.nativeSyncRepository.deleteRecord(tenant, record)
    }.onSuccess { updatedSnapshot ->
        snapshotState.value = updatedSnapshot
        editingState.value = null
    }.onFailure { error ->
        messageState.value = error.message
    }
}
