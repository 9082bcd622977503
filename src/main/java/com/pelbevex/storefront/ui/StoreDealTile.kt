/*
 * Holds one deal tile's display values; product is nullable, so a tile may have none.
 */
package com.pelbevex.storefront.ui

import com.pelbevex.storefront.model.StoreProduct

private data class StoreDealTile(
    val name: String,
    val request: StoreDealsRequest,
    val maxDiscount: Int,
    val imageUrl: String,
    val product: StoreProduct?,
)
