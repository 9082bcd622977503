/*
 * Holds a customer's account details, built from a JSON object through fromJson.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class CustomerAccount(
    val customerId: String,
    val fullName: String,
    val email: String,
    val phone: String,
    val createdAt: String
) {
    companion object {
        /**
         * Every field is read with optString, so a missing key gives a default string instead of
         * an exception.
         */
        fun fromJson(json: JSONObject) = CustomerAccount(
            customerId = json.optString("customerId"),
            fullName = json.optString("fullName"),
            email = json.optString("email"),
            phone = json.optString("phone"),
            createdAt = json.optString("createdAt")
        )
    }
}
