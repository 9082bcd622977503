/*
 * Carries one ledger movement row with its per-branch quantities, costs and totals.
 */
package com.pelbevex.erp.feature.inventory

/**
 * Omitting kind gives Incoming even when incoming is false, and trace defaults to a new
 * InventoryTrace.
 */
internal data class InventoryDetailLedgerRow(
    val key: String,
    val document: String,
    val branch: String,
    val date: String,
    val movement: String,
    val branchQuantities: Map<String, Double>,
    val lastCost: Double,
    val averageCost: Double,
    val totalQuantity: Double,
    val averageValue: Double,
    val incoming: Boolean,
    val kind: InventoryMovementOperationKind = InventoryMovementOperationKind.Incoming,
    val trace: InventoryTrace = InventoryTrace()
)
