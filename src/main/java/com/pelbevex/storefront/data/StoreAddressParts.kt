package com.pelbevex.storefront.data

/** Structured address split into its parts. */
data class StoreAddressParts(
    val country: String = "",
    val city: String = "",
    val district: String = "",
    val street: String = "",
    val postalCode: String = "",
)
