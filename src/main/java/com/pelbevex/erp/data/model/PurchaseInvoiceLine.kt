/*
 * Holds one purchase invoice line and converts it to and from a JSONObject under camelCase keys.
 * toJson and fromJson must use the same key names, or a round trip loses fields.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * One line of a purchase invoice.
 */
data class PurchaseInvoiceLine(
    val productCode: String,
    val productName: String,
    val unit: String,
    val quantity: Double,
    val unitCost: Double,
    val vatRate: Double,
    val vatAmount: Double,
    val lineTotal: Double
) {
    fun toJson(): JSONObject = JSONObject()
        .put("productCode", productCode)
        .put("productName", productName)
        .put("unit", unit)
        .put("quantity", quantity)
        .put("unitCost", unitCost)
        .put("vatRate", vatRate)
        .put("vatAmount", vatAmount)
        .put("lineTotal", lineTotal)

    companion object {
        // Missing keys fall back instead of failing: strings become empty, amounts become 0.0 and
        // vatRate becomes 0.15. The stored vatAmount and lineTotal are taken as they are and are
        // not recomputed.
        fun fromJson(json: JSONObject): PurchaseInvoiceLine = PurchaseInvoiceLine(
            productCode = json.optString("productCode"),
            productName = json.optString("productName"),
            unit = json.optString("unit"),
            quantity = json.optDouble("quantity", 0.0),
            unitCost = json.optDouble("unitCost", 0.0),
            vatRate = json.optDouble("vatRate", 0.15),
            vatAmount = json.optDouble("vatAmount", 0.0),
            lineTotal = json.optDouble("lineTotal", 0.0)
        )
    }
}
