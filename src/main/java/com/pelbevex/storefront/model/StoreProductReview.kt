/*
 * Parses one customer review from JSON into an immutable value, with missing text fields read as
 * empty strings.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreProductReview(
    val reviewId:    String,
    val productCode: String,
    val displayName: String,
    val rating:      Int,
    val comment:     String,
    val updatedAt:   String,
) {
    companion object {
        /**
         * Blank names fall back to a fixed label, and rating defaults to 0 and is clamped to 0..5,
         * so 7 becomes 5 and -1 becomes 0.
         */
        fun fromJson(json: JSONObject) = StoreProductReview(
            reviewId    = json.optString("reviewId"),
            productCode = json.optString("productCode"),
            displayName = json.optString("displayName").ifBlank { "عميل Brightmart" },
            rating      = json.optInt("rating", 0).coerceIn(0, 5),
            comment     = json.optString("comment"),
            updatedAt   = json.optString("updatedAt"),
        )
    }
}
