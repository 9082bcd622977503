/*
 * Holds an order's summary and maps it to and from JSON under the same keys, so each field written
 * by toJson is read back by fromJson.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class CustomerOrder(
    val storeSlug: String,
    val storeName: String,
    val orderNo: String,
    val trackingToken: String,
    val total: Double,
    val status: String,
    val createdAt: String
) {
    fun toJson(): JSONObject = JSONObject()
        .put("storeSlug", storeSlug)
        .put("storeName", storeName)
        .put("orderNo", orderNo)
        .put("trackingToken", trackingToken)
        .put("total", total)
        .put("status", status)
        .put("createdAt", createdAt)

    companion object {
        // Missing text keys read as empty strings. A missing or non-numeric total reads as NaN
        // from optDouble, not as zero.
        fun fromJson(json: JSONObject): CustomerOrder = CustomerOrder(
            storeSlug = json.optString("storeSlug"),
            storeName = json.optString("storeName"),
            orderNo = json.optString("orderNo"),
            trackingToken = json.optString("trackingToken"),
            total = json.optDouble("total"),
            status = json.optString("status"),
            createdAt = json.optString("createdAt")
        )
    }
}
