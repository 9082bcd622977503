/*
 * Bundles what a storefront loads at startup: the store profile, its categories and products, and
 * a server time string. toJson nests each part through that part's own toJson, and fromJson
 * rebuilds them from the same shape. fallback builds a fixed profile and an empty catalogue from
 * just an app name.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class StoreBootstrap(
    val store: StoreProfile,
    val categories: List<StoreCategory>,
    val products: List<StoreProduct>,
    val serverTime: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("store", store.toJson())
        .put("categories", JSONArray().apply {
            categories.forEach { put(it.toJson()) }
        })
        .put("products", JSONArray().apply {
            products.forEach { put(it.toJson()) }
        })
        .put("serverTime", serverTime)

    companion object {
        // Unlike the arrays, the store object is required: getJSONObject throws JSONException if
        // it is missing or not an object, and so does any category or product entry that is not an
        // object.
        @Throws(JSONException::class)
        fun fromJson(json: JSONObject): StoreBootstrap {
            // Absent category or product arrays give empty lists rather than an error.
            val categoriesJson = json.optJSONArray("categories") ?: JSONArray()
            val productsJson = json.optJSONArray("products") ?: JSONArray()
            return StoreBootstrap(
                store = StoreProfile.fromJson(json.getJSONObject("store")),
                categories = (0 until categoriesJson.length()).map {
                    // Entries are parsed by index, so the list keeps the order in which they
                    // appear in the JSON.
                    StoreCategory.fromJson(categoriesJson.getJSONObject(it))
                },
                products = (0 until productsJson.length()).map {
                    StoreProduct.fromJson(productsJson.getJSONObject(it))
                },
                serverTime = json.optString("serverTime")
            )
        }

        // A blank appName, such as an empty or spaces-only string, is replaced by the store name
        // literal given here. The colour, theme and text fields and the flags are fixed literals,
        // and categories, products and serverTime are left empty.
        fun fallback(appName: String): StoreBootstrap = StoreBootstrap(
            // Only the leading profile fields are given; the rest keep their defaults
            store = StoreProfile(
                appName.ifBlank { "Example Store" },
                "",
                "تسوّق بسهولة وأمان من متجرنا الإلكتروني",
                "",
                "",
                "",
                "#0D0D0D",
                "#2463EB",
                "#E2981B",
                "#7C3AED",
                "multicolor",
                "",
                "",
                "ر.س",
                "السعودية",
                "تسوق بسهولة وأمان",
                emptyList(),
                emptyList(),
                true,
                true,
                true,
                true,
                true,
                false
            ),
            categories = emptyList(),
            products = emptyList(),
            serverTime = ""
        )
    }
}
