/*
 * Models one stock voucher line with cost and sale pricing, and converts it to and from a
 * JSONObject. The same PascalCase keys are used in both directions, so a line written by toJson
 * reads back through fromJson. Both totals are computed on each access rather than stored.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class StockVoucherLine(
    val productCode: String,
    val productName: String,
    val unit: String,
    val quantity: Double,
    val unitCost: Double,
    val receivedQuantity: Double = -1.0,
    val lot: String = "",
    val expiry: String = "",
    val bin: String = "",
    val note: String = "",
    val salePrice: Double = 0.0,
    val costManual: Boolean = false,
    val priceManual: Boolean = false
) {
    /**
     * Recomputed on every read: for example, quantity 3 and unitCost 2.5 give 7.5.
     */
    val total: Double
        get() = quantity * unitCost

    /**
     * Based on quantity, not receivedQuantity.
     */
    val saleTotal: Double
        get() = quantity * salePrice

    fun toJson(): JSONObject {
        return JSONObject()
            .put("ProductCode", productCode)
            .put("ProductName", productName)
            .put("Unit", unit)
            .put("Quantity", quantity)
            .put("UnitCost", unitCost)
            .put("ReceivedQuantity", receivedQuantity)
            .put("Lot", lot)
            .put("Expiry", expiry)
            .put("Bin", bin)
            .put("Note", note)
            .put("SalePrice", salePrice)
            .put("CostManual", costManual)
            .put("PriceManual", priceManual)
    }

    companion object {
        /**
         * Missing text fields become empty strings. A missing ReceivedQuantity falls back to -1.0,
         * the same as the constructor default, and a negative UnitCost is raised to 0.0.
         */
        fun fromJson(json: JSONObject): StockVoucherLine {
            // SalePrice first turns NaN into 0.0 and then clamps negatives, so a stored -4.0 and a
            // stored NaN both read back as 0.0.
            return StockVoucherLine(
                productCode = json.optString("ProductCode"),
                productName = json.optString("ProductName"),
                unit = json.optString("Unit"),
                quantity = json.optDouble("Quantity", 0.0),
                unitCost = json.optDouble("UnitCost", 0.0).coerceAtLeast(0.0),
                receivedQuantity = json.optDouble("ReceivedQuantity", -1.0),
                lot = json.optString("Lot"),
                expiry = json.optString("Expiry"),
                bin = json.optString("Bin"),
                note = json.optString("Note"),
                salePrice = json.optDouble("SalePrice", 0.0).takeIf { !it.isNaN() }?.coerceAtLeast(0.0) ?: 0.0,
                costManual = json.optBoolean("CostManual", false),
                priceManual = json.optBoolean("PriceManual", false)
            )
        }
    }
}
