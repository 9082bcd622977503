/*
 * Holds one order's summary and maps it to and from a flat JSON object whose property names are
 * its keys; fromJson reads the same keys that toJson writes.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class LocalOrder(
    val storeSlug: String,
    val orderNo: String,
    val trackingToken: String,
    val total: Double,
    val status: String,
    val createdAt: String
) {
    fun toJson() = JSONObject()
        .put("storeSlug", storeSlug)
        .put("orderNo", orderNo)
        .put("trackingToken", trackingToken)
        .put("total", total)
        .put("status", status)
        .put("createdAt", createdAt)

    companion object {
        // Missing keys do not throw: absent strings come back empty, and an absent total becomes
        // NaN.
        fun fromJson(json: JSONObject) = LocalOrder(
            storeSlug = json.optString("storeSlug"),
            orderNo = json.optString("orderNo"),
            trackingToken = json.optString("trackingToken"),
            total = json.optDouble("total"),
            status = json.optString("status"),
            createdAt = json.optString("createdAt")
        )
    }
}
