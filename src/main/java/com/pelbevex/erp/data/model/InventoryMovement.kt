/*
 * Holds one stock movement record and converts it to and from a flat JSON object keyed by the
 * property names. toJson and fromPayload use the same eleven keys, so a record written by toJson
 * reads back with the same values.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class InventoryMovement(
    val movementNo: String,
    val movementDate: String,
    val movementType: String,
    val productCode: String,
    val productName: String,
    val warehouse: String,
    val quantity: Double,
    val unitCost: Double,
    val totalCost: Double,
    val referenceNo: String,
    val status: String
) {
    /**
     * Builds a new object on each call. totalCost is written as stored and is not recomputed from
     * quantity and unitCost.
     */
    fun toJson(): JSONObject {
        return JSONObject()
            .put("movementNo", movementNo)
            .put("movementDate", movementDate)
            .put("movementType", movementType)
            .put("productCode", productCode)
            .put("productName", productName)
            .put("warehouse", warehouse)
            .put("quantity", quantity)
            .put("unitCost", unitCost)
            .put("totalCost", totalCost)
            .put("referenceNo", referenceNo)
            .put("status", status)
    }

    companion object {
        /**
         * Never fails on missing keys. Absent text fields become empty strings, and absent or
         * non-numeric amounts become 0.0, so a payload without "quantity" yields quantity 0.0
         * instead of an error.
         */
        fun fromPayload(json: JSONObject): InventoryMovement {
            return InventoryMovement(
                movementNo = json.optString("movementNo"),
                movementDate = json.optString("movementDate"),
                movementType = json.optString("movementType"),
                productCode = json.optString("productCode"),
                productName = json.optString("productName"),
                warehouse = json.optString("warehouse"),
                quantity = json.optDouble("quantity", 0.0),
                unitCost = json.optDouble("unitCost", 0.0),
                totalCost = json.optDouble("totalCost", 0.0),
                referenceNo = json.optString("referenceNo"),
                status = json.optString("status")
            )
        }
    }
}
