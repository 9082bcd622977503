/*
 * Wraps deletion of a held POS sale as a no-argument callback that deletes through the sync
 * repository in a coroutine on the given scope and reports the resulting snapshot or an error
 * message.
 */
package com.pelbevex.erp.feature.pos

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PosHeldSale
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HeldSaleDeleteAction(
    private val canCreate: Boolean,
    private val scope: CoroutineScope,
    private val graph: AppGraph,
    private val tenant: String,
    private val item: PosHeldSale,
    private val onSnapshot: (NativeErpSnapshot) -> Unit,
    private val onMessage: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Without canCreate the call is silently ignored, with no message.
        if (!canCreate) return
        scope.launch {
            runCatching { graph.nativeSyncRepository.deletePosHeldSale(tenant, item) }
                .onSuccess(onSnapshot)
                .onFailure { onMessage(it.message ?: "تعذر حذف السلة المعلقة") }
        }
    }
}
