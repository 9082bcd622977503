/*
 * Stores one held-bill line and converts it to and from a JSONObject; PosHeldSale uses both
 * directions for each line of its list.
 */
package com.pelbevex.erp.data.model

import org.json.JSONException
import org.json.JSONObject

/** One line of a held bill. */
data class PosHeldLine(
    val productCode: String,
    val quantity: Double,
    val unitPrice: Double,
    val discount: Double,
    val unit: String = "",
) {
    /**
     * JSONObject.put rejects NaN or infinite doubles, which is why this can throw JSONException.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("productCode", productCode)
        .put("quantity", quantity)
        .put("unitPrice", unitPrice)
        .put("discount", discount)
        .put("unit", unit)

    companion object {
        // Absent keys fall back to empty strings and 0.0, so an entry missing a price parses with
        // price zero.
        fun fromJson(json: JSONObject) = PosHeldLine(
            productCode = json.optString("productCode"),
            quantity = json.optDouble("quantity", 0.0),
            unitPrice = json.optDouble("unitPrice", 0.0),
            discount = json.optDouble("discount", 0.0),
            unit = json.optString("unit"),
        )
    }
}
