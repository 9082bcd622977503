/*
 * Pairs a product variant's ordered quantity with its returnable quantity and unit price.
 */
package com.pelbevex.storefront.model

data class StoreReturnableLine(
    val productCode: String,
    val variantId: String,
    val productName: String,
    val ordered: Double,
    val returnable: Double,
    val unitPrice: Double
)
