/*
 * Stores one labelled map point and converts it to and from org.json objects, always writing all
 * four keys.
 */
package com.pelbevex.storefront.model

import org.json.JSONException
import org.json.JSONObject

data class StoreGeoPoint(
    val latitude: Double,
    val longitude: Double,
    val label: String,
    val updatedAt: String = ""
) {
    /**
     * JSONObject.put throws JSONException for NaN or infinite doubles. optDouble gives NaN for a
     * missing coordinate, so a point read without one throws here.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("label", label)
        .put("updatedAt", updatedAt)

    companion object {
        fun fromJson(json: JSONObject): StoreGeoPoint = StoreGeoPoint(
            latitude = json.optDouble("latitude"),
            longitude = json.optDouble("longitude"),
            label = json.optString("label"),
            updatedAt = json.optString("updatedAt")
        )
    }
}
