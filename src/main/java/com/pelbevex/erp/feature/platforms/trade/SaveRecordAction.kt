/*
 * Saves one record through the sync repository in a coroutine and reports the result through two
 * Compose states. On success, the returned snapshot replaces the shown one and the notice becomes
 * done. On failure, only the notice changes.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.CoroutineScope

internal class SaveRecordAction(
    private val graph: AppGraph,
    private val tenant: String,
    private val record: SyncedRecord,
    private val done: String,
    private val snapshotState: MutableState<NativeErpSnapshot?>,
    private val noticeState: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Any exception from the save is caught here, so a failed save leaves the shown snapshot
        // untouched.
        runCatching { graph.nativeSyncRepository.saveRecord(tenant, record) }
            .onSuccess { snapshotState.value = it; noticeState.value = done }
            .onFailure { noticeState.value = "تعذر الحفظ: ${it.message.orEmpty()}" }
    }
}
