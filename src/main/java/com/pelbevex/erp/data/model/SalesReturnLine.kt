/*
 * Maps one returned product line to and from JSON. SalesReturn.fromPayload calls fromJson for each
 * array element, and it accepts camelCase or capitalized keys.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class SalesReturnLine(
    val productCode: String,
    val productName: String,
    val quantity: Double,
    val unitPrice: Double,
    val vatRate: Double,
    val vatAmount: Double,
    val lineTotal: Double
) {
    fun toJson(): JSONObject = JSONObject()
        .put("productCode", productCode)
        .put("productName", productName)
        .put("quantity", quantity)
        .put("unitPrice", unitPrice)
        .put("vatRate", vatRate)
        .put("vatAmount", vatAmount)
        .put("lineTotal", lineTotal)

    companion object {
        // Each number reads the camelCase key if it is present, otherwise the capitalized one.
        // Missing both gives 0.0, except vatRate, which defaults to 0.15. For example,
        // {"Quantity": 2} yields quantity 2.0.
        fun fromJson(json: JSONObject): SalesReturnLine = SalesReturnLine(
            productCode = json.optString("productCode", json.optString("ProductCode")),
            productName = json.optString("productName", json.optString("ProductName")),
            quantity = json.optDouble(if (json.has("quantity")) "quantity" else "Quantity", 0.0),
            unitPrice = json.optDouble(if (json.has("unitPrice")) "unitPrice" else "UnitPrice", 0.0),
            vatRate = json.optDouble(if (json.has("vatRate")) "vatRate" else "VatRate", 0.15),
            vatAmount = json.optDouble(if (json.has("vatAmount")) "vatAmount" else "VatAmount", 0.0),
            lineTotal = json.optDouble(if (json.has("lineTotal")) "lineTotal" else "LineTotal", 0.0)
        )
    }
}
