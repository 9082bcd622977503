/*
 * Read-only result of a coupon check. Every field falls back to a default when absent: false for
 * valid, empty text for message and code, and 0.0 for both amounts.
 */
package com.pelbevex.storefront.model

import org.json.JSONObject

data class StoreCouponCheck(
    val valid: Boolean,
    val message: String,
    val code: String,
    val discount: Double,
    val subtotal: Double
) {
    companion object {
        fun fromJson(json: JSONObject): StoreCouponCheck = StoreCouponCheck(
            valid = json.optBoolean("valid"),
            message = json.optString("message"),
            code = json.optString("code"),
            discount = json.optDouble("discount", 0.0),
            subtotal = json.optDouble("subtotal", 0.0)
        )
    }
}
