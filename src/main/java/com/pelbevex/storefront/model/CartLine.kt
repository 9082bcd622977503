/*
 * Pairs one product with its quantity as a single cart line. toJson gives the line object that
 * checkout and coupon checks send.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class CartLine(
    val product: StoreProduct,
    val quantity: Int
) {
    /** A blank variantId is left out, so such a line carries just productCode and quantity. */
    fun toJson(): JSONObject = JSONObject()
        .put("productCode", product.code)
        .put("quantity", quantity)
        .apply { if (product.variantId.isNotBlank()) put("variantId", product.variantId) }
}
