/*
 * Holds one product and the purchase-cart state as a no-argument function object, so a caller can
 * invoke it to forward everything to addProduct.
 */
package com.pelbevex.erp.feature.purchases

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.pelbevex.erp.data.model.Product

// Adds the product to the purchase cart with the default quantity.
private class AddProductAction(
    private val product: Product,
    private val quantities: SnapshotStateMap<String, Double>,
    private val costs: SnapshotStateMap<String, Double>,
    private val vatRates: SnapshotStateMap<String, Double>,
    private val selectedUnits: SnapshotStateMap<String, String>,
    private val history: SupplierHistory,
    private val search: MutableState<String>
) : () -> Unit {
    /**
     * Each call passes the same captured maps, history and search state, so invoking it twice
     * calls addProduct twice for the same product.
     */
    override fun invoke() {
        addProduct(
            quantities,
            costs,
            vatRates,
            selectedUnits,
            history,
            search,
            product
        )
    }
}
