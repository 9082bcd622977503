/*
 * Deletes a purchase budget and swaps in the snapshot the repository returns.
 */
package com.pelbevex.erp.feature.commercial

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.PurchaseBudget
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal suspend fun deletePurchaseBudget(
    graph: AppGraph,
    tenant: String,
    budget: PurchaseBudget,
    snapshotState: MutableState<NativeErpSnapshot?>,
    messageState: MutableState<String?>
) {
    // On failure the message is the exception's own, which may be null and then clears any earlier
    // message.
    runCatching { graph.nativeSyncRepository.deletePurchaseBudget(tenant, budget) }
        .onSuccess { snapshotState.value = it }
        .onFailure { messageState.value = it.message }
}
