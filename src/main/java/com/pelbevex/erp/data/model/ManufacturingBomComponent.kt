/*
 * Models one bill-of-materials line, costs it with a waste allowance, and maps it to and from JSON
 * fields whose keys must match between toFields and fromFields.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class ManufacturingBomComponent(
    val bomNo: String,
    val productCode: String,
    val componentCode: String,
    val componentName: String,
    val quantity: Double,
    val wastePercent: Double,
    val unitCost: Double,
    val unit: String = "وحدة",
    val notes: String = ""
) {
    /**
     * Waste is added as a percentage, so quantity 10 with wastePercent 5 gives 10.5, and negative
     * waste counts as zero.
     */
    val requiredQuantityWithWaste: Double get() = quantity * (1.0 + wastePercent.coerceAtLeast(0.0) / 100.0)
    /**
     * The cost uses the quantity with waste added, so 10.5 at unitCost 2 costs 21.
     */
    val standardLineCost: Double get() = requiredQuantityWithWaste * unitCost
    fun toFields(): JSONObject = JSONObject()
        .put("BomNo", bomNo)
        .put("ProductCode", productCode)
        .put("ComponentCode", componentCode)
        .put("ComponentName", componentName)
        .put("Quantity", quantity)
        .put("WastePercent", wastePercent)
        .put("UnitCost", unitCost)
        .put("Unit", unit)
        .put("Notes", notes)

    companion object {
        // Missing keys fall back to empty text, zero or the default unit, and negative waste and
        // cost are clamped to zero.
        fun fromFields(fields: JSONObject) = ManufacturingBomComponent(
            bomNo = fields.optString("BomNo"),
            productCode = fields.optString("ProductCode"),
            componentCode = fields.optString("ComponentCode"),
            componentName = fields.optString("ComponentName"),
            quantity = fields.optDouble("Quantity", 0.0),
            wastePercent = fields.optDouble("WastePercent", 0.0).coerceAtLeast(0.0),
            unitCost = fields.optDouble("UnitCost", 0.0).coerceAtLeast(0.0),
            unit = fields.optString("Unit", "وحدة"),
            notes = fields.optString("Notes")
        )
    }
}
