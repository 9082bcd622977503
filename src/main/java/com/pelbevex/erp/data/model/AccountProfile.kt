/*
 * Parses an account-profile JSON object into an immutable record. pending is derived from required
 * and completed, and is not read from the JSON.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * حالة إكمال بيانات الحساب الإلزامية.
 * الحقول النصية الغائبة تأتي فارغة.
 */
data class AccountProfile(
    val required: Boolean,
    val completed: Boolean,
    val locked: Boolean,
    val daysLeft: Int,
    val fullName: String,
    val phoneNumber: String,
    val countryIsoCode: String,
    val city: String,
    val companyName: String,
    val businessActivity: String,
    val message: String
) {
    /** معلقة: إلزام فُعّل ولم تُكمَل البيانات بعد. */
    val pending: Boolean get() = required && !completed

    companion object {
        /**
         * Missing flags default so that nothing is pending or locked: required is false, completed
         * is true, locked is false and daysLeft is 0. org.json optString gives an empty string for
         * a missing key, so text fields are never null.
         */
        fun fromJson(json: JSONObject) = AccountProfile(
            required = json.optBoolean("required", false),
            completed = json.optBoolean("completed", true),
            locked = json.optBoolean("locked", false),
            daysLeft = json.optInt("daysLeft", 0),
            fullName = json.optString("fullName"),
            phoneNumber = json.optString("phoneNumber"),
            countryIsoCode = json.optString("countryIsoCode"),
            city = json.optString("city"),
            companyName = json.optString("companyName"),
            businessActivity = json.optString("businessActivity"),
            message = json.optString("message")
        )
    }
}
