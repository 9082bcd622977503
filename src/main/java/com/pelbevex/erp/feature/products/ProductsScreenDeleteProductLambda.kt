/*
 * Deletes one product for the tenant and puts the returned snapshot into screen state, then shows
 * the success feedback.
 */
package com.pelbevex.erp.feature.products

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pelbevex.erp.core.AppGraph
import com.pelbevex.erp.data.model.Product
import com.pelbevex.erp.data.sync.NativeErpSnapshot

internal class ProductsScreenDeleteProductLambda(
    private val graph: AppGraph,
    private val tenant: String,
    private val product: Product,
    private val snapshot: MutableState<NativeErpSnapshot>,
    private val message: MutableState<String>,
    private val successVisible: MutableState<Boolean>,
    private val successPulse: MutableIntState,
) {
    suspend operator fun invoke() {
        // A failing delete throws here, so no success feedback appears and the snapshot keeps its
        // old value.
        snapshot.value = graph.nativeSyncRepository.deleteProduct(tenant, product)
        productsShowSuccess(message, successVisible, successPulse)
    }
}
