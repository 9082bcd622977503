/*
 * Adapts a (Boolean) -> Unit callback, such as a switch's change handler, to the suspending
 * UpdatePromotionTask by launching it in the given scope.
 */
package com.pelbevex.erp.feature.sales

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PromotionRule
import com.pelbevex.erp.data.sync.NativeErpSnapshot

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdatePromotionToggle(
    private val scope: CoroutineScope,
    private val promotion: PromotionRule,
    private val graph: AppGraph,
    private val tenant: String,
    private val snapshotState: MutableState<NativeErpSnapshot>,
    private val messageState: MutableState<String>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // Each call builds a fresh task in its own coroutine, so rapid toggles may overlap.
        // Cancelling the scope stops unfinished saves.
        scope.launch { UpdatePromotionTask(promotion, graph, tenant, snapshotState, messageState).run(enabled) }
    }
}
