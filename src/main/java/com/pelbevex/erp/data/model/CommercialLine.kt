/*
 * Holds one priced commercial line and derives its taxable amount, VAT and total from its
 * quantity, price, discount and rate. It converts to and from a JSON object with capitalized keys.
 * When it is read back, every number is clamped at zero, so a negative stored value never reaches
 * the computed amounts.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class CommercialLine(
    val productCode: String,
    val productName: String,
    val unit: String,
    val quantity: Double,
    val unitPrice: Double,
    val discount: Double = 0.0,
    val vatRate: Double = 0.15
) {
    /**
     * A discount larger than the gross amount gives zero, not a negative value: 2 × 5 − 12 gives 0
     * rather than −2.
     */
    val taxable: Double get() = (quantity * unitPrice - discount).coerceAtLeast(0.0)
    val vatAmount: Double get() = taxable * vatRate
    val total: Double get() = taxable + vatAmount

    fun toJson(): JSONObject = JSONObject()
        .put("ProductCode", productCode)
        .put("ProductName", productName)
        .put("Unit", unit)
        .put("Quantity", quantity)
        .put("UnitPrice", unitPrice)
        .put("Discount", discount)
        .put("VatRate", vatRate)

    companion object {
        fun fromJson(json: JSONObject) = CommercialLine(
            productCode = json.optString("ProductCode"),
            productName = json.optString("ProductName"),
            unit = json.optString("Unit", "حبة"),
            quantity = json.optDouble("Quantity", 0.0).coerceAtLeast(0.0),
            unitPrice = json.optDouble("UnitPrice", 0.0).coerceAtLeast(0.0),
            discount = json.optDouble("Discount", 0.0).coerceAtLeast(0.0),
            vatRate = json.optDouble("VatRate", 0.15).coerceAtLeast(0.0)
        )
    }
}
