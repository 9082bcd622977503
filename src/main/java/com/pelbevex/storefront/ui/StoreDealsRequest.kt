/*
 * Deal query parameters; category and subCategory default to empty strings.
 */
package com.pelbevex.storefront.ui

data class StoreDealsRequest(
    val title: String,
    val category: String = "",
    val subCategory: String = "",
)
