/*
 * Deletes a chart account through the sync repository. On success the returned snapshot replaces
 * the current one and the message names the deleted code, and on failure the error text is shown.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deleteChartAccountJob(
    graph: AppGraph,
    tenant: String,
    account: ChartAccount,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    runCatching {
        graph.nativeSyncRepository.deleteChartAccount(tenant, account)
    }.onSuccess {
        snapshotState.value = it
        // The code comes from the passed-in account object, not from the returned snapshot.
        messageState.value = "حُذف الحساب ${account.code}. ${it.syncMessage}"
    }.onFailure { messageState.value = it.message ?: "تعذر حذف الحساب." }
    // Cleared after both outcomes, so the saving flag never stays set after a failure.
    savingState.value = false
}
