/*
 * Parses the server's subscription JSON into an immutable snapshot that CompanySubscription.apply
 * stores for gating.
 */
package com.pelbevex.erp.data

import org.json.JSONObject

data class CompanySubscriptionInfo(
    val status: String,
    val plan: String,
    val allowedUsers: Int,
    val allowedModules: Set<String>,
    val allowedFeatures: Set<String>,
    val disabledFeatures: Set<String>,
    val endDate: String?
) {
    companion object {
        fun fromJson(json: JSONObject): CompanySubscriptionInfo {
            // Splits on commas or semicolons, trims, and drops blanks, so "Sales; HR,," becomes
            // {Sales, HR}.
            fun list(value: String?) = (value ?: "").split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            return CompanySubscriptionInfo(
                status = json.optString("status", "Active"),
                plan = json.optString("plan"),
                allowedUsers = json.optInt("allowedUsers", 1).coerceAtLeast(1),
                allowedModules = list(json.optString("allowedModules")),
                allowedFeatures = list(json.optString("allowedFeatures")),
                disabledFeatures = list(json.optString("disabledFeatures")),
                endDate = json.optString("endDate").takeIf { it.isNotBlank() && it != "null" }
            )
        }
    }
}
