/*
 * Holds a courier's profile and maps it to and from flat JSON keyed by property name, so toJson
 * output round-trips through fromJson.
 */
package com.pelbevex.storefront.model

import org.json.JSONException
import org.json.JSONObject

data class StoreCourier(
    val courierId: String,
    val name: String,
    val phone: String,
    val vehicle: String,
    val rating: Double
) {
    /**
     * put rejects a NaN rating from fromJson with JSONException.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject()
            .put("courierId", courierId)
            .put("name", name)
            .put("phone", phone)
            .put("vehicle", vehicle)
            .put("rating", rating)
    }

    companion object {
        /**
         * Never throws on absent keys: strings default to empty and rating to NaN.
         */
        fun fromJson(json: JSONObject): StoreCourier {
            return StoreCourier(
                courierId = json.optString("courierId"),
                name = json.optString("name"),
                phone = json.optString("phone"),
                vehicle = json.optString("vehicle"),
                rating = json.optDouble("rating")
            )
        }
    }
}
