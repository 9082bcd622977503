/*
 * Flips a chart account's active flag through the sync repository, then puts the returned snapshot
 * and a status message into Compose state. Failures only set a message, and the saving flag is
 * cleared last in every case.
 */
package com.pelbevex.erp.feature.accounting

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.ChartAccount
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun saveChartAccountToggle(
    graph: AppGraph,
    tenant: String,
    account: ChartAccount,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>,
    savingState: MutableState<Boolean>,
) {
    runCatching {
        // The toggled copy differs from the original only in isActive, and the original code is
        // passed as a separate argument.
        graph.nativeSyncRepository.saveChartAccount(tenant, account.copy(isActive = !account.isActive), account.code)
    }.onSuccess {
        snapshotState.value = it
        // Branches on the pre-toggle isActive, since account still holds the state before the
        // flip.
        messageState.value = if (account.isActive) "تم إيقاف الحساب ${account.code}. ${it.syncMessage}" else "تم تفعيل الحساب ${account.code}. ${it.syncMessage}"
    }.onFailure { messageState.value = it.message ?: "تعذر تحديث حالة الحساب." }
    // runCatching catches the failure, so this line runs after success and failure alike.
    savingState.value = false
}
