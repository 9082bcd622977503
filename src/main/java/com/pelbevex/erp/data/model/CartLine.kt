/*
 * Cart entry whose total is recomputed on each read as quantity times unitPrice.
 */
package com.pelbevex.erp.data.model

data class CartLine(
    val product: Product,
    val quantity: Double,
    val unitPrice: Double
) {
    val total: Double get() = quantity * unitPrice
}
