/*
 * Builds a session from JSON. Absent fields default to false or empty strings, and customer stays
 * null when no customer object is present.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class CustomerSession(
    val succeeded: Boolean,
    val message: String,
    val sessionToken: String,
    val expiresAt: String,
    val customer: CustomerAccount?
) {
    companion object {
        fun fromJson(json: JSONObject): CustomerSession = CustomerSession(
            succeeded = json.optBoolean("succeeded"),
            message = json.optString("message"),
            sessionToken = json.optString("sessionToken"),
            expiresAt = json.optString("expiresAt"),
            customer = json.optJSONObject("customer")?.let(CustomerAccount::fromJson)
        )
    }
}
