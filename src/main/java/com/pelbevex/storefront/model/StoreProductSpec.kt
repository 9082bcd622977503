/*
 * One named specification row of a product's details, such as "Color: Red".
 */
package com.pelbevex.storefront.model

data class StoreProductSpec(
    val name: String,
    val value: String,
)
