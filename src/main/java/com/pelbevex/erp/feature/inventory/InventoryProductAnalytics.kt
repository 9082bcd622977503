/*
 * Per-product stock figures with value and status text; on-order quantity defaults to zero when
 * not given.
 */
package com.pelbevex.erp.feature.inventory

internal data class InventoryProductAnalytics(
        val openingQuantity: Double,
        val incomingQuantity: Double,
        val outgoingQuantity: Double,
        val remainingQuantity: Double,
        val inventoryValue: Double,
        val status: String,
        val onOrder: Double = 0.0
)
