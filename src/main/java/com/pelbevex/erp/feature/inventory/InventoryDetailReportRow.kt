/*
 * One row of an inventory detail report: a dated movement with per-branch quantities keyed by
 * branch, its costs, and its totals.
 */
package com.pelbevex.erp.feature.inventory

data class InventoryDetailReportRow(
    val date: String,
    val movement: String,
    val document: String = "",
    val party: String = "",
    val branchQuantities: Map<String, Double>,
    val lastCost: Double,
    val averageCost: Double,
    val totalQuantity: Double,
    val totalValue: Double
)
