/*
 * Sets a promotion's enabled flag, saves the changed copy through the repository and publishes the
 * returned snapshot. The status message depends on whether sync operations are still pending.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import java.time.Instant

internal class UpdatePromotionTask(
    private val promotion: PromotionRule,
    private val graph: AppGraph,
    private val tenant: String,
    private val snapshotState: MutableState<NativeErpSnapshot>,
    private val messageState: MutableState<String>,
) {
    suspend fun run(enabled: Boolean) {
        // copy leaves the captured promotion unchanged, and updatedAt gets the current instant as
        // an ISO-8601 string.
        val updated = promotion.copy(active = enabled, updatedAt = Instant.now().toString())
        runCatching { graph.nativeSyncRepository.savePromotion(tenant, updated) }
            .onSuccess {
                snapshotState.value = it
                messageState.value = if (it.pendingOperations == 0) "تم تحديث العرض ومزامنته." 
                else "تم التحديث محليًا وستكتمل المزامنة تلقائيًا."
            }
            .onFailure { messageState.value = it.message ?: "تعذر تحديث العرض." }
    }
}
