/*
 * Holds an order receipt built from one JSON object, with all parsing done in fromJson.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreOrderReceipt(
    val accepted: Boolean,
    val message: String,
    val orderNo: String,
    val trackingToken: String,
    val subtotal: Double,
    val vatTotal: Double,
    val total: Double,
    val status: String,
    val createdAt: String,
) {
    companion object {
        /**
         * Missing keys never throw: string fields become empty, accepted becomes false, and
         * subtotal, vatTotal and total become NaN because optDouble is called here without a
         * default, unlike the 0.0 used for return amounts.
         */
        fun fromJson(json: JSONObject): StoreOrderReceipt = StoreOrderReceipt(
            accepted = json.optBoolean("accepted"),
            message = json.optString("message"),
            orderNo = json.optString("orderNo"),
            trackingToken = json.optString("trackingToken"),
            subtotal = json.optDouble("subtotal"),
            vatTotal = json.optDouble("vatTotal"),
            total = json.optDouble("total"),
            status = json.optString("status"),
            createdAt = json.optString("createdAt"),
        )
    }
}
