/*
 * Carries an inventory ledger as plain values: opening balances and costs, movement rows,
 * per-branch and overall incoming and outgoing totals, and final costs.
 */
package com.pelbevex.erp.feature.inventory

/**
 * Equality compares every field, including map and list contents.
 */
internal data class InventoryDetailLedger(
    val branches: List<String>,
    val mainBranch: String,
    val openingDate: String,
    val openingBranchQuantities: Map<String, Double>,
    val openingQuantity: Double,
    val openingLastCost: Double,
    val openingAverageCost: Double,
    val rows: List<InventoryDetailLedgerRow>,
    val incomingByBranch: Map<String, Double>,
    val outgoingByBranch: Map<String, Double>,
    val totalIncomingQuantity: Double,
    val totalOutgoingQuantity: Double,
    val totalIncomingAverageValue: Double,
    val totalOutgoingAverageValue: Double,
    val finalLastCost: Double,
    val finalAverageCost: Double
)
