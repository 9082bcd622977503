package com.pelbevex.erp.data

// ===== Inventory Carrying Cost =====
data class InventoryHoldingCostAnalysis(
    val productCode: String,
    val productName: String,
    val inventoryValue: Double,
    val annualHoldingCost: Double,
    val monthlyHoldingCost: Double,
    val storageCost: Double,
    val insuranceCost: Double,
    val shrinkageCost: Double,
    val obsolescenceCost: Double,
    val capitalCost: Double
)
