/*
 * Holds one priced line of an import shipment and converts it to and from a JSON object keyed by
 * capitalised field names; total is recomputed on every read.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class ImportShipmentLine(
    val productCode: String,
    val productName: String,
    val unit: String,
    val quantity: Double,
    val unitPrice: Double,
) {
    val total: Double get() = quantity * unitPrice

    fun toJson(): JSONObject = JSONObject()
        .put("ProductCode", productCode)
        .put("ProductName", productName)
        .put("Unit", unit)
        .put("Quantity", quantity)
        .put("UnitPrice", unitPrice)

    companion object {
        // Missing strings read as empty and missing numbers as 0.0, so a line lacking Quantity has
        // total 0.
        fun fromJson(o: JSONObject) = ImportShipmentLine(
            productCode = o.optString("ProductCode"),
            productName = o.optString("ProductName"),
            unit = o.optString("Unit"),
            quantity = o.optDouble("Quantity", 0.0),
            unitPrice = o.optDouble("UnitPrice", 0.0),
        )
    }
}
