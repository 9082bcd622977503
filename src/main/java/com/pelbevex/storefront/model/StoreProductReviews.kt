/*
 * Builds a product's review summary from JSON: the overall rating, the review count and each
 * review, parsed with StoreProductReview.fromJson.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject

data class StoreProductReviews(
    val productCode: String,
    val rating:      Double,
    val reviewCount: Int,
    val reviews:     List<StoreProductReview>,
) {
    companion object {
        fun fromJson(json: JSONObject): StoreProductReviews {
            // An absent reviews array reads as empty.
            val arr = json.optJSONArray("reviews") ?: JSONArray()
            // rating defaults to 0.0 and is clamped to 0.0..5.0, so 5.4 becomes 5.0; reviewCount
            // falls back to the array length only when absent, so it can differ from the list
            // size.
            return StoreProductReviews(
                productCode = json.optString("productCode"),
                rating      = json.optDouble("rating", 0.0).coerceIn(0.0, 5.0),
                reviewCount = json.optInt("reviewCount", arr.length()).coerceAtLeast(0),
                reviews     = (0 until arr.length()).map { StoreProductReview.fromJson(arr.getJSONObject(it)) },
            )
        }
    }
}
