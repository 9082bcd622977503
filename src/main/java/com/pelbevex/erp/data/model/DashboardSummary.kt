/*
 * Builds dashboard totals from a JSON object, reading each key with an org.json opt getter so that
 * a missing key never throws.
 */
package com.pelbevex.erp.data.model

import org.json.JSONObject

data class DashboardSummary(
    val revenue: Double,
    val expenses: Double,
    val netProfit: Double,
    val cashAvailable: Double,
    val outstandingSales: Double,
    val inventoryValue: Double,
    val customerCount: Int,
    val supplierCount: Int,
    val employeeCount: Int,
    val lowStockItems: Int,
    val pendingApprovals: Int,
) {
    companion object {
        /**
         * Arguments are passed by position in declaration order, so reordering the properties
         * silently swaps values. A missing amount key gives NaN, because optDouble without a
         * fallback returns NaN, while a missing count gives 0.
         */
        fun fromJson(j: JSONObject) = DashboardSummary(
            j.optDouble("revenue"), j.optDouble("expenses"), j.optDouble("netProfit"),
            j.optDouble("cashAvailable"), j.optDouble("outstandingSales"),
            j.optDouble("inventoryValue"), j.optInt("customerCount"),
            j.optInt("supplierCount"), j.optInt("employeeCount"),
            j.optInt("lowStockItems"), j.optInt("pendingApprovals"),
        )
    }
}
