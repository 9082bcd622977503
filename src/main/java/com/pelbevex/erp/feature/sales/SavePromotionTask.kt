/*
 * Saves a promotion for the tenant through the repository. On success it publishes the returned
 * snapshot, leaves create mode, closes the editor and sets a status message. On failure only the
 * message changes, so the editor stays open with its input.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class SavePromotionTask(
    private val graph: AppGraph,
    private val tenant: String,
    private val promotion: PromotionRule,
    private val snapshotState: MutableState<NativeErpSnapshot>,
    private val createNewState: MutableState<Boolean>,
    private val editorState: MutableState<PromotionRule?>,
    private val messageState: MutableState<String>,
) {
    suspend fun run() {
        runCatching { graph.nativeSyncRepository.savePromotion(tenant, promotion) }
            .onSuccess {
                snapshotState.value = it
                createNewState.value = false
                editorState.value = null
                // A pendingOperations count of zero picks the fully-synced message, and any other
                // count, such as 3, picks the saved-locally message.
                messageState.value = if (it.pendingOperations == 0) {
                    "تم حفظ العرض ومزامنته مع نقاط البيع والمتجر وويندوز." 
                } else "تم حفظ العرض محليًا وسيصل إلى نقاط البيع والمتجر وويندوز عند اكتمال المزامنة."
            }
            .onFailure { messageState.value = it.message ?: "تعذر حفظ العرض." }
    }
}
