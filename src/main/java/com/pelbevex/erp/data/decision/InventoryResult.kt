/*
 * Carries every discount option, the cheapest one and the reorder metrics.
 */
package com.pelbevex.erp.data.decision

data class InventoryResult(
    val options: List<DiscountOption>,
    val best: DiscountOption,
    val safetyStock: Double,
    val reorderPoint: Double,
    val ordersPerYear: Double,
    val cycleDays: Double
)
