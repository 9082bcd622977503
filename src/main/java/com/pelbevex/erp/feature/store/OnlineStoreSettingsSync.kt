/*
 * Refreshes the tenant's sync snapshot through the native sync repository and reports the outcome
 * as a status text.
 */
package com.pelbevex.erp.feature.store

import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph

internal class OnlineStoreSettingsSync(
    private val syncStatusState: MutableState<String>,
    private val graph: AppGraph,
    private val tenant: String
) {
    suspend operator fun invoke() {
        syncStatusState.value = "جارٍ المزامنة..."
        val result = runCatching {
            graph.nativeSyncRepository.snapshot(tenant, true)
        }
        result.onSuccess {
            // A snapshot that is offline still counts as success. In that case its own syncMessage
            // is shown.
            syncStatusState.value = if (it.online) "تمت المزامنة الآن" else it.syncMessage
        }.onFailure {
            syncStatusState.value = it.message ?: "تعذر تحديث المزامنة"
        }
    }
}
