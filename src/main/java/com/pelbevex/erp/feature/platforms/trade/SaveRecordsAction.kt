/*
 * Saves several records one after another through the sync repository and reports once at the end.
 * If every save succeeds, the last returned snapshot is published and the notice becomes done.
 * Otherwise a failure message is shown.
 */
package com.pelbevex.erp.feature.platforms.trade

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.SyncedRecord
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.CoroutineScope

internal class SaveRecordsAction(
    private val records: List<SyncedRecord>,
    private val graph: AppGraph,
    private val tenant: String,
    private val done: String,
    private val snapshotState: MutableState<NativeErpSnapshot?>,
    private val noticeState: MutableState<String?>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            var latest: NativeErpSnapshot? = null
            // Saves run in list order. The first failure stops the loop, so earlier records stay
            // saved but no snapshot is published.
            records.forEach { record -> latest = graph.nativeSyncRepository.saveRecord(tenant, record) }
            latest
        }.onSuccess {
            // An empty list leaves latest null, so the shown snapshot stays unchanged while the
            // notice still reports done.
            it?.let { snapshot -> snapshotState.value = snapshot }
            noticeState.value = done
        }.onFailure { noticeState.value = "تعذر الحفظ: ${it.message.orEmpty()}" }
    }
}
