/*
 * Models one product's count line, holding the system quantity, the counted quantity and the unit
 * cost. It derives the variance from these on every read. Only lines marked as counted report any
 * variance, so an uncounted line always adds zero to the document totals. toJson and fromJson use
 * matching keys, and fromJson supplies defaults for any key that is absent.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject
import kotlin.math.abs

/**
 * سطر جرد لمنتج واحد.
 */
data class InventoryCountLine(
    val productCode: String,
    val productName: String,
    val unit: String,
    val systemQuantity: Double,
    val countedQuantity: Double,
    val unitCost: Double,
    val counted: Boolean = true,
    val barcode: String = "",
    val category: String = "",
    val note: String = "",
    val countedAt: String = ""
) {
    /**
     * An uncounted line yields 0 whatever its quantities are; for a counted line, system 10 and
     * counted 8 gives -2.
     */
    val varianceQuantity: Double get() = if (counted) countedQuantity - systemQuantity else 0.0
    /**
     * Keeps the sign: -2 at a unit cost of 5 gives -10, which the document totals as a loss.
     */
    val varianceValue: Double get() = varianceQuantity * unitCost
    // تجاهل فروقات التقريب الصغيرة
    val hasVariance: Boolean get() = counted && abs(varianceQuantity) > 0.0001

    fun toJson(): JSONObject = JSONObject()
        .put("ProductCode", productCode)
        .put("ProductName", productName)
        .put("Unit", unit)
        .put("SystemQuantity", systemQuantity)
        .put("CountedQuantity", countedQuantity)
        .put("UnitCost", unitCost)
        .put("Counted", counted)
        .put("Barcode", barcode)
        .put("Category", category)
        .put("Note", note)
        .put("CountedAt", countedAt)

    companion object {
        fun fromJson(j: JSONObject): InventoryCountLine = InventoryCountLine(
            productCode = j.optString("ProductCode"),
            productName = j.optString("ProductName"),
            unit = j.optString("Unit", "حبة"),
            systemQuantity = j.optDouble("SystemQuantity", 0.0),
            countedQuantity = j.optDouble("CountedQuantity", 0.0),
            unitCost = j.optDouble("UnitCost", 0.0).coerceAtLeast(0.0),
            counted = j.optBoolean("Counted", true),
            barcode = j.optString("Barcode"),
            category = j.optString("Category"),
            note = j.optString("Note"),
            countedAt = j.optString("CountedAt")
        )
    }
}
