/*
 * Converts checkout details to and from a JSON object under matching keys. toJson writes every
 * text field, and fromJson reads them back with optString, so a missing key becomes an empty
 * string rather than an error.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class CustomerCheckout(
    val customerName: String,
    val phone: String,
    val email: String,
    val address: String,
    val city: String,
    val notes: String,
    val deliveryMethod: String,
    val paymentMethod: String,
    val customerLatitude: Double? = null,
    val customerLongitude: Double? = null,
    val couponCode: String = ""
) {
    /**
     * The puts are chained on one object. The coordinates are added inside apply only when they
     * are non-null, so a checkout without a location carries no latitude or longitude keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("customerName", customerName)
        .put("phone", phone)
        .put("email", email)
        .put("address", address)
        .put("city", city)
        .put("notes", notes)
        .put("deliveryMethod", deliveryMethod)
        .put("paymentMethod", paymentMethod)
        .put("couponCode", couponCode)
        .apply {
            customerLatitude?.let { put("customerLatitude", it) }
            customerLongitude?.let { put("customerLongitude", it) }
        }

    companion object {
        /**
         * optString never throws for an absent key. An object saved without couponCode still
         * yields an empty code, matching the constructor default.
         */
        fun fromJson(json: JSONObject): CustomerCheckout = CustomerCheckout(
            customerName = json.optString("customerName"),
            phone = json.optString("phone"),
            email = json.optString("email"),
            address = json.optString("address"),
            city = json.optString("city"),
            notes = json.optString("notes"),
            deliveryMethod = json.optString("deliveryMethod"),
            paymentMethod = json.optString("paymentMethod"),
            customerLatitude = json.optDoubleOrNull("customerLatitude"),
            customerLongitude = json.optDoubleOrNull("customerLongitude"),
            couponCode = json.optString("couponCode")
        )
    }
}
