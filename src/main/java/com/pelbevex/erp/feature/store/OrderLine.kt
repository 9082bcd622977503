/*
 * Holds one order line's code, name, unit, quantity, unit price and discount.
 */
package com.pelbevex.erp.feature.store

data class OrderLine(
    val code: String,
    val name: String,
    val unit: String,
    val quantity: Double,
    val unitPrice: Double,
    val discount: Double,
)
