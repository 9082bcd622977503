/*
 * Holds one variant-matrix entry (one value per axis, plus SKU, price and quantity) and serialises
 * it to JSON.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

/**
 * StoreVariantItem — عنصر في الماتريكس.
 */
data class StoreVariantItem(
    val id: String,
    val values: List<String>,
    val sku: String,
    val price: Double?,
    val quantity: Double
) {
    /**
     * For values [Red, XL] the label is "Red / XL".
     */
    val label: String get() = values.joinToString(" / ")

    /**
     * A null price is written as JSON null, so the "price" key is always present.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("values", JSONArray().apply { values.forEach { put(it) } })
        .put("sku", sku)
        .put("price", price ?: JSONObject.NULL)
        .put("quantity", quantity)
}
