/*
 * Pairs one product with its quantity as a single cart line.
 */
package com.pelbevex.storefront.model

data class CartLine(
    val product: StoreProduct,
    val quantity: Int
)
