/*
 * Builds a product's question list from a JSON object, parsing each array element with
 * StoreProductQuestion.fromJson.
 */
package com.pelbevex.storefront.model

import org.json.JSONArray
import org.json.JSONObject
import kotlin.ranges.coerceAtLeast

data class StoreProductQuestions(
    val productCode:   String,
    val answeredCount: Int,
    val questions:     List<StoreProductQuestion>,
) {
    companion object {
        fun fromJson(json: JSONObject): StoreProductQuestions {
            // A missing questions array is read as empty, giving an empty list rather than an
            // error.
            val arr = json.optJSONArray("questions") ?: JSONArray()
            // answeredCount falls back to the array length when absent and is clamped to at least
            // zero, so -3 becomes 0; getJSONObject throws if an element is not an object.
            return StoreProductQuestions(
                productCode   = json.optString("productCode"),
                answeredCount = json.optInt("answeredCount", arr.length()).coerceAtLeast(0),
                questions     = (0 until arr.length()).map { StoreProductQuestion.fromJson(arr.getJSONObject(it)) },
            )
        }
    }
}
