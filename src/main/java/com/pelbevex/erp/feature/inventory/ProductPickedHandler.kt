/*
 * Picking a product for a review line writes the product's code and name onto the item at that
 * line's index and clears its decision. It then launches ItemRequestStore.learn in the given
 * scope.
 */
package com.pelbevex.erp.feature.inventory

import androidx.compose.runtime.MutableState

import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.ItemRequestStore
import com.pelbevex.erp.data.RequestItem
import com.pelbevex.erp.data.model.Product

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProductPickedHandler(
    private val line: Line,
    private val scope: CoroutineScope,
    private val itemsState: MutableState<List<RequestItem>>,
    private val dirtyState: MutableState<Boolean>,
    private val graph: AppGraph
) : (Product) -> Unit {
    override fun invoke(product: Product) {
        changeReviewItem(itemsState, dirtyState, line.index) {
            it.copy(decision = "", productCode = product.code, name = product.arabicName)
        }
        // This learns from the line's original item name rather than the picked product name. It
        // is launched without waiting, so invoke returns at once.
        scope.launch { ItemRequestStore.learn(graph, line.item.name, product.code, product.arabicName) }
    }
}
