/*
 * Models a manufacturing order and derives its progress, remaining quantity and cost totals from
 * its quantities and unit costs. fromFields reads it from a JSON field object with defaults and
 * non-negative clamping, and toFields writes the same keys back. The derived values are computed
 * on every access, so copies with changed fields stay consistent.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject
import kotlin.math.max

/**
 * One manufacturing order with planned and completed quantities and
 * standard and actual unit costs.
 */
data class ManufacturingOrder(
    val orderNo: String,
    val productCode: String,
    val productName: String,
    val plannedQuantity: Double,
    val completedQuantity: Double,
    val standardCost: Double,
    val actualCost: Double,
    val costingTheory: String,
    val status: String,
    val plannedStartDate: String = "",
    val dueDate: String = "",
    val notes: String = ""
) {
    /**
     * A planned quantity of zero yields 0 rather than a division by zero, and over-completion caps
     * at 100, e.g. 3 of 8 gives 37.5 and 12 of 10 gives 100.
     */
    val progressPercent: Double
        get() = if (plannedQuantity <= 0.0) 0.0
        else (completedQuantity / plannedQuantity * 100.0).coerceIn(0.0, 100.0)

    /**
     * Floors at zero, so 12 completed of 10 planned leaves 0, not -2.
     */
    val remainingQuantity: Double
        get() = max(0.0, plannedQuantity - completedQuantity)

    /**
     * Budget for the whole plan, e.g. 10 planned at 4.5 gives 45.
     */
    val standardPlannedTotal: Double
        get() = plannedQuantity * standardCost

    /**
     * Counts only finished output, e.g. 6 completed at 5.0 gives 30.
     */
    val actualCompletedTotal: Double
        get() = completedQuantity * actualCost

    /**
     * Positive means overrun, e.g. 6 completed at actual 5.0 against standard 4.5 gives 3.0.
     */
    val completedVariance: Double
        get() = completedQuantity * (actualCost - standardCost)

    fun toFields(): JSONObject = JSONObject()
        .put("OrderNo", orderNo)
        .put("ProductCode", productCode)
        .put("ProductName", productName)
        .put("PlannedQuantity", plannedQuantity)
        .put("CompletedQuantity", completedQuantity)
        .put("StandardCost", standardCost)
        .put("ActualCost", actualCost)
        .put("CostingTheory", costingTheory)
        .put("Status", status)
        .put("PlannedStartDate", plannedStartDate)
        .put("DueDate", dueDate)
        .put("Notes", notes)

    companion object {
        // Uses the same keys as toFields; negative numbers become 0.0, and a missing status or
        // theory takes a fixed default.
        fun fromFields(fields: JSONObject): ManufacturingOrder =
            ManufacturingOrder(
                orderNo = fields.optString("OrderNo"),
                productCode = fields.optString("ProductCode"),
                productName = fields.optString("ProductName"),
                plannedQuantity = fields.optDouble("PlannedQuantity", 0.0).coerceAtLeast(0.0),
                completedQuantity = fields.optDouble("CompletedQuantity", 0.0).coerceAtLeast(0.0),
                standardCost = fields.optDouble("StandardCost", 0.0).coerceAtLeast(0.0),
                actualCost = fields.optDouble("ActualCost", 0.0).coerceAtLeast(0.0),
                costingTheory = fields.optString("CostingTheory", "التكاليف الكلية"),
                status = fields.optString("Status", "مسودة"),
                plannedStartDate = fields.optString("PlannedStartDate"),
                dueDate = fields.optString("DueDate"),
                notes = fields.optString("Notes")
            )
    }
}
