/*
 * Converts a subscriber's entitlement record to and from org.json objects so it can be stored or
 * sent as JSON and read back. toJson writes blank dates as JSON null, while fromJson turns missing
 * or null values back into empty text and fills in defaults.
 */
package com.pelbevex.erp.data

import org.json.JSONObject

/**
 * Entitlement record for one subscriber: status, plan, limits and validity
 * period.
 */
data class SubscriberPlan(
    val status: String,
    val plan: String,
    val allowedUsers: Int,
    val allowedModules: String,
    val allowedFeatures: String,
    val disabledFeatures: String,
    val startDate: String,
    val endDate: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("status", status)
        .put("plan", plan)
        .put("allowedUsers", allowedUsers)
        .put("allowedModules", allowedModules)
        .put("allowedFeatures", allowedFeatures)
        .put("disabledFeatures", disabledFeatures)
        .put("startDate", if (startDate.isBlank()) JSONObject.NULL else startDate)
        // A date-only value (yyyy-MM-dd) is normalised to midnight UTC.
        .put(
            "endDate",
            when {
                endDate.isBlank() -> JSONObject.NULL
                endDate.length == 10 -> "${endDate}T00:00:00Z"
                else -> endDate
            }
        )

    companion object {
        // For a JSON null value, optString gives the text "null", so that text is treated like a
        // missing key and becomes an empty string.
        private fun text(o: JSONObject, key: String): String =
            o.optString(key).takeUnless { it == "null" }.orEmpty()

        // A blank status defaults to Active, and allowedUsers is kept at no less than 1, so a
        // stored 0 or -3 reads back as 1.
        fun fromJson(o: JSONObject): SubscriberPlan = SubscriberPlan(
            status = text(o, "status").ifBlank { "Active" },
            plan = text(o, "plan"),
            allowedUsers = o.optInt("allowedUsers", 1).coerceAtLeast(1),
            allowedModules = text(o, "allowedModules"),
            allowedFeatures = text(o, "allowedFeatures"),
            disabledFeatures = text(o, "disabledFeatures"),
            startDate = text(o, "startDate"),
            endDate = text(o, "endDate")
        )
    }
}
