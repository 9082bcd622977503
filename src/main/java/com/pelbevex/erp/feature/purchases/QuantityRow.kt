/*
 * Holds one product's purchase totals, and derives the net quantity purchased and the suggested
 * quantity's value at weighted cost.
 */
package com.pelbevex.erp.feature.purchases

import com.pelbevex.erp.data.model.Product

internal data class QuantityRow(
    val product: Product,
    val purchased: Double,
    val returned: Double,
    val weightedCost: Double,
    val suggested: Double
) {
    val netPurchased: Double get() = purchased - returned
    val value: Double get() = suggested * weightedCost
}
