/*
 * Holds one quantity threshold and its price as plain data.
 */
package com.pelbevex.storefront.model

data class StorePriceTier(
    val minQuantity: Double,
    val price: Double,
)
