/*
 * Holds one product variant in a return, with its quantity and unit price.
 */
package com.pelbevex.storefront.model

data class StoreReturnLine(
    val productCode: String,
    val variantId: String,
    val productName: String,
    val quantity: Double,
    val unitPrice: Double
)
