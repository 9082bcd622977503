/*
 * Posts a period-closing entry built from a preview's lines for the period held in
 * closingPeriodState. On success it stores the returned snapshot and a message naming the new
 * entry number. Failures only set a message, and the posting flag is always cleared afterwards.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ClosingPreview
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun postPeriodClosingJob(
    graph: AppGraph,
    tenant: String,
    preview: ClosingPreview,
    closingPeriodState: MutableState<String>,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    postingClosingState: MutableState<Boolean>,
) {
    runCatching {
        // The period is read from state when the job runs, not taken from the preview.
        graph.nativeSyncRepository.postPeriodClosing(tenant, closingPeriodState.value, preview.lines)
    }.onSuccess { (entry, snapshot) ->
        snapshotState.value = snapshot
        messageState.value = "تم حفظ قيد الإقفال ${entry.entryNo}. ${snapshot.syncMessage}"
    }.onFailure {
        // Falls back to fixed text when the exception carries no message.
        messageState.value = it.message ?: "تعذر حفظ قيد الإقفال."
    }
    postingClosingState.value = false
}
