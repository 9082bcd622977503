/*
 * Customer data moves between a typed record and a flat JSON object whose keys match the property
 * names one to one. fromPayload reads every key leniently and toPayload writes every property back
 * under the same key. Because the two key lists match, fromPayload(c.toPayload()) gives back c,
 * and renaming a key on only one side drops that field on the round trip.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class Customer(
    val code: String,
    val arabicName: String,
    val englishName: String,
    val phone: String,
    val taxNumber: String,
    val balance: Double,
    val isCommercial: Boolean = false,
    // Optional commercial and postal fields, empty by default.
    val commercialRegistration: String = "",
    val postalAddress: String = "",
    val street: String = "",
    val district: String = "",
    val city: String = "",
    val country: String = "",
    val postalCode: String = "",
    val buildingNumber: String = "",
    val additionalNumber: String = "",
) {
    companion object {
        /**
         * A missing key gives an empty string, a balance of 0.0 or a non-commercial customer
         * instead of an exception, so a partial payload still builds a full Customer.
         */
        fun fromPayload(json: JSONObject) = Customer(
            code = json.optString("code"),
            arabicName = json.optString("arabicName"),
            englishName = json.optString("englishName"),
            phone = json.optString("phone"),
            taxNumber = json.optString("taxNumber"),
            balance = json.optDouble("balance", 0.0),
            isCommercial = json.optBoolean("isCommercial", false),
            commercialRegistration = json.optString("commercialRegistration"),
            postalAddress = json.optString("postalAddress"),
            street = json.optString("street"),
            district = json.optString("district"),
            city = json.optString("city"),
            country = json.optString("country"),
            postalCode = json.optString("postalCode"),
            buildingNumber = json.optString("buildingNumber"),
            additionalNumber = json.optString("additionalNumber"),
        )
    }

    /**
     * Each put returns the same JSONObject, which lets the calls chain. All sixteen properties are
     * always written, empty strings included. Android's put for a double throws JSONException when
     * balance is NaN or infinite.
     */
    fun toPayload() = JSONObject()
        .put("code", code)
        .put("arabicName", arabicName)
        .put("englishName", englishName)
        .put("phone", phone)
        .put("taxNumber", taxNumber)
        .put("balance", balance)
        .put("isCommercial", isCommercial)
        .put("commercialRegistration", commercialRegistration)
        .put("postalAddress", postalAddress)
        .put("street", street)
        .put("district", district)
        .put("city", city)
        .put("country", country)
        .put("postalCode", postalCode)
        .put("buildingNumber", buildingNumber)
        .put("additionalNumber", additionalNumber)

}
