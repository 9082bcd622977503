/*
 * Binds a product's code to a unit callback, so the chip only supplies the chosen unit.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product

internal class PurchaseUnitChange(
    private val onUnit: (String, String) -> Unit,
    private val product: Product,
) : (String) -> Unit {
    override fun invoke(unit: String) {
        onUnit(product.code, unit)
    }
}
