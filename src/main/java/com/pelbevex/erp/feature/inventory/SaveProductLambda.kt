/*
 * Saves a new product through the native sync repository and, on success, publishes the returned
 * snapshot into Compose state, clears the new-item draft, sets the query to the product code and
 * shows a confirmation. On failure it shows the error message instead.
 */
package com.pelbevex.erp.feature.inventory

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveProductLambda(
    private val graph: AppGraph,
    private val tenant: String,
    private val product: Product,
    private val snapshotDelegate: MutableState<NativeErpSnapshot?>,
    private val newItemDelegate: MutableState<InventoryNewItem?>,
    private val queryDelegate: MutableState<String>,
    private val messageDelegate: MutableState<String?>,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // runCatching turns any exception from the save into a failure, so onFailure reports it
        // rather than letting it escape the coroutine.
        val saveResult = runCatching { graph.nativeSyncRepository.saveProduct(tenant, product) }
        saveResult
            .onSuccess { snapshot ->
                snapshotDelegate.value = snapshot
                newItemDelegate.value = null
                queryDelegate.value = product.code
                messageDelegate.value =
                    "أُضيف الصنف «${product.arabicName}» (${product.code}). ${snapshot.syncMessage}"
                // The follow-up starts as a separate coroutine in the caller's scope, so invoke
                // returns without waiting for it.
                scope.launch { productSyncFollowUp(context, graph, tenant, product) }
            }
            .onFailure { error ->
                messageDelegate.value = error.message ?: "تعذر حفظ الصنف."
            }
    }
}
