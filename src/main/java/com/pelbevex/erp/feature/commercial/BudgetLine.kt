/*
 * Models one budget item with its stock levels and price, and derives a non-negative quantity.
 */
package com.pelbevex.erp.feature.commercial

import kotlin.ranges.coerceAtLeast

data class BudgetLine(
    val code: String,
    val name: String,
    val unit: String,
    val sales: Double,
    val endStock: Double,
    val beginStock: Double,
    val price: Double
) {
    /**
     * For sales 10, end 3 and begin 20 the sum is -7, so it is clamped to 0.
     */
    val quantity: Double get() = (sales + endStock - beginStock).coerceAtLeast(0.0) // شراء مدرج
}
