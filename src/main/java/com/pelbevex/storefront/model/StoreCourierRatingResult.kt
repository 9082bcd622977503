/*
 * Parses a rating result from JSON into an immutable value; it has no serializer.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreCourierRatingResult(
    val accepted: Boolean,
    val message: String,
    val rating: Int,
    val updatedAt: String
) {
    companion object {
        /**
         * Absent keys give accepted false, rating 0 and empty strings, so a missing field reads as
         * not accepted.
         */
        fun fromJson(json: JSONObject): StoreCourierRatingResult {
            return StoreCourierRatingResult(
                accepted = json.optBoolean("accepted"),
                message = json.optString("message"),
                rating = json.optInt("rating"),
                updatedAt = json.optString("updatedAt")
            )
        }
    }
}
