/*
 * Deletes a promotion through the repository, then publishes the returned snapshot with a fixed
 * status message. runCatching catches any failure and shows its message, or a fixed fallback when
 * that message is null.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class DeletePromotionTask(
    private val graph: AppGraph,
    private val tenant: String,
    private val promotion: PromotionRule,
    private val snapshotState: MutableState<NativeErpSnapshot>,
    private val messageState: MutableState<String>,
) {
    suspend fun run() {
        runCatching { graph.nativeSyncRepository.deletePromotion(tenant, promotion) }
            .onSuccess {
                snapshotState.value = it
                messageState.value = "تم حذف العرض وسيتم إزالته من جميع القنوات."
            }
            .onFailure { messageState.value = it.message ?: "تعذر حذف العرض." }
    }
}
