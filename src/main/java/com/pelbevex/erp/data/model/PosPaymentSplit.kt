/*
 * Holds one split and maps it to and from a two-key JSON object, used for each element of a
 * payment record's splitsJson array.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** One payment split: a method + the amount collected through it. */
data class PosPaymentSplit(val method: String, val amount: Double) {
    fun toJson(): JSONObject = JSONObject().put("method", method).put("amount", amount)

    companion object {
        // Absent keys give an empty method and a zero amount.
        fun fromJson(json: JSONObject): PosPaymentSplit =
            PosPaymentSplit(method = json.optString("method"), amount = json.optDouble("amount", 0.0))
    }
}
