/*
 * Holds one cost element's standard and actual amounts and converts it to and from a JSON field
 * object whose keys are the property names in PascalCase. Reading through fromFields fills missing
 * keys with defaults and clamps negative amounts to zero, so a negative amount written by toFields
 * comes back as 0.0.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/**
 * One cost element with its standard and actual amounts.
 *
 * Manufacturing order reports only sum the elements whose [costingTheory]
 * matches the order's costing theory (case-insensitive).
 */
data class ManufacturingCostElement(
    val elementCode: String,
    val elementName: String,
    val elementType: String,
    val standardAmount: Double,
    val actualAmount: Double,
    val costingTheory: String,
    val notes: String = ""
) {
    /**
     * Positive when actual exceeds standard, e.g. standard 100 and actual 120 give 20.
     */
    val variance: Double
        get() = actualAmount - standardAmount

    fun toFields(): JSONObject = JSONObject()
        .put("ElementCode", elementCode)
        .put("ElementName", elementName)
        .put("ElementType", elementType)
        .put("StandardAmount", standardAmount)
        .put("ActualAmount", actualAmount)
        .put("CostingTheory", costingTheory)
        .put("Notes", notes)

    companion object {
        // Missing amounts read as 0.0 and negatives such as -5 become 0.0; missing texts become
        // empty, except the type and theory, which take fixed defaults.
        fun fromFields(fields: JSONObject): ManufacturingCostElement =
            ManufacturingCostElement(
                elementCode = fields.optString("ElementCode"),
                elementName = fields.optString("ElementName"),
                elementType = fields.optString("ElementType", "مواد"),
                standardAmount = fields.optDouble("StandardAmount", 0.0).coerceAtLeast(0.0),
                actualAmount = fields.optDouble("ActualAmount", 0.0).coerceAtLeast(0.0),
                costingTheory = fields.optString("CostingTheory", "التكاليف الكلية"),
                notes = fields.optString("Notes")
            )
    }
}
