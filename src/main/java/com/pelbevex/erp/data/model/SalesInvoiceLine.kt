/*
 * Maps one invoice item line to and from a flat JSON object that uses the same keys in both
 * directions.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class SalesInvoiceLine(
    val productCode: String,
    val productName: String,
    val unit: String,
    val quantity: Double,
    val unitPrice: Double,
    val discount: Double,
    val vatRate: Double,
    val vatAmount: Double,
    val lineTotal: Double
) {
    /**
     * SalesInvoice.toJson calls this for each line, and put throws JSONException if any amount is
     * not finite.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("productCode", productCode)
        .put("productName", productName)
        .put("unit", unit)
        .put("quantity", quantity)
        .put("unitPrice", unitPrice)
        .put("discount", discount)
        .put("vatRate", vatRate)
        .put("vatAmount", vatAmount)
        .put("lineTotal", lineTotal)

    companion object {
        // Missing numbers default to 0.0 except vatRate, which defaults to 0.15. Stored vatAmount
        // and lineTotal are copied as given and never recomputed from quantity, unitPrice and
        // rate, so a line without vatRate still keeps vatAmount 0.0.
        fun fromJson(json: JSONObject): SalesInvoiceLine = SalesInvoiceLine(
            productCode = json.optString("productCode"),
            productName = json.optString("productName"),
            unit = json.optString("unit"),
            quantity = json.optDouble("quantity", 0.0),
            unitPrice = json.optDouble("unitPrice", 0.0),
            discount = json.optDouble("discount", 0.0),
            vatRate = json.optDouble("vatRate", 0.15),
            vatAmount = json.optDouble("vatAmount", 0.0),
            lineTotal = json.optDouble("lineTotal", 0.0)
        )
    }
}
