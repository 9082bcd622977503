/*
 * Holds one order's delivery-tracking snapshot and converts it to and from org.json objects.
 * toJson always writes the required fields, and writes each nullable field only when it is set.
 * Nested courier and location objects go through their own toJson. fromJson reads the same keys
 * back, so a key that toJson left out comes back as null, and the data survives a round trip.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

/**
 * The three distance fields are kept exactly as given; nothing here derives them from the stored
 * locations.
 */
data class StoreDeliveryTracking(
    val orderNo: String,
    val status: String,
    val courier: StoreCourier?,
    val storeLocation: StoreGeoPoint?,
    val customerLocation: StoreGeoPoint?,
    val courierLocation: StoreGeoPoint?,
    val etaMinutes: Int?,
    val distanceCourierToCustomerKm: Double?,
    val distanceCourierToStoreKm: Double?,
    val distanceStoreToCustomerKm: Double?,
    val chatEnabled: Boolean,
    val canRateCourier: Boolean,
    val customerRating: Int?,
    val updatedAt: String
) {
    /**
     * The chained puts write the non-null fields first. The apply block then adds the optional
     * fields, so a null field leaves no key at all rather than a JSON null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("orderNo", orderNo)
        .put("status", status)
        .put("chatEnabled", chatEnabled)
        .put("canRateCourier", canRateCourier)
        .put("updatedAt", updatedAt)
        .apply {
            courier?.let { put("courier", it.toJson()) }
            storeLocation?.let { put("storeLocation", it.toJson()) }
            customerLocation?.let { put("customerLocation", it.toJson()) }
            courierLocation?.let { put("courierLocation", it.toJson()) }
            etaMinutes?.let { put("etaMinutes", it) }
            distanceCourierToCustomerKm?.let { put("distanceCourierToCustomerKm", it) }
            distanceCourierToStoreKm?.let { put("distanceCourierToStoreKm", it) }
            distanceStoreToCustomerKm?.let { put("distanceStoreToCustomerKm", it) }
            customerRating?.let { put("customerRating", it) }
        }

    companion object {
        /**
         * A missing string becomes empty and a missing boolean becomes false. A missing or
         * non-object nested entry gives a null courier or location. Only status falls back to a
         * fixed default label when absent.
         */
        fun fromJson(json: JSONObject): StoreDeliveryTracking = StoreDeliveryTracking(
            orderNo = json.optString("orderNo"),
            status = json.optString("status", "قيد المعالجة"),
            courier = json.optJSONObject("courier")?.let(StoreCourier::fromJson),
            storeLocation = json.optJSONObject("storeLocation")?.let(StoreGeoPoint::fromJson),
            customerLocation = json.optJSONObject("customerLocation")?.let(StoreGeoPoint::fromJson),
            courierLocation = json.optJSONObject("courierLocation")?.let(StoreGeoPoint::fromJson),
            etaMinutes = json.optIntOrNull("etaMinutes"),
            distanceCourierToCustomerKm = json.optDoubleOrNull("distanceCourierToCustomerKm"),
            distanceCourierToStoreKm = json.optDoubleOrNull("distanceCourierToStoreKm"),
            distanceStoreToCustomerKm = json.optDoubleOrNull("distanceStoreToCustomerKm"),
            chatEnabled = json.optBoolean("chatEnabled"),
            canRateCourier = json.optBoolean("canRateCourier"),
            customerRating = json.optIntOrNull("customerRating"),
            updatedAt = json.optString("updatedAt")
        )
    }
}
