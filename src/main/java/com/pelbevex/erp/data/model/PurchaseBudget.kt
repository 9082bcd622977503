/*
 * Converts a procurement budget record to and from a JSONObject of named fields. toFields writes
 * every property plus the derived total, and fromFields reads them back with defaults for missing
 * keys.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

/** One procurement budget record. */
data class PurchaseBudget(
    val budgetNo: String,
    val period: String,
    val plannedPurchases: Double,
    val holdingCostBudget: Double,
    val reorderReserve: Double,
    val status: String,
    val notes: String,
    val plan: String = ""
) {
    /**
     * Recomputed on each access and never stored, so 1000 + 200 + 300 gives 1500.
     */
    val totalBudget: Double get() = plannedPurchases + holdingCostBudget + reorderReserve

    /**
     * TotalBudget is written out but fromFields never reads it, so after a round trip the total
     * always comes from the three parts; plan is stored under PlanJson.
     */
    fun toFields(): JSONObject = JSONObject()
        .put("BudgetNo", budgetNo)
        .put("Period", period)
        .put("PlannedPurchases", plannedPurchases)
        .put("HoldingCostBudget", holdingCostBudget)
        .put("ReorderReserve", reorderReserve)
        .put("TotalBudget", totalBudget)
        .put("Status", status)
        .put("Notes", notes)
        .put("PlanJson", plan)

    companion object {
        // Missing or non-numeric amounts read as 0.0 and missing strings as empty, except Status,
        // which falls back to a fixed default.
        fun fromFields(f: JSONObject): PurchaseBudget = PurchaseBudget(
            budgetNo = f.optString("BudgetNo"),
            period = f.optString("Period"),
            plannedPurchases = f.optDouble("PlannedPurchases", 0.0),
            holdingCostBudget = f.optDouble("HoldingCostBudget", 0.0),
            reorderReserve = f.optDouble("ReorderReserve", 0.0),
            status = f.optString("Status", "مسودة"),
            notes = f.optString("Notes"),
            plan = f.optString("PlanJson")
        )
    }
}
