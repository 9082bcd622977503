/*
 * Holds the two category removal status markers and chooses which warehouse in a list serves sales
 * or purchases.
 */
package com.pelbevex.erp.data.model

const val InventoryCategoryRemoved = "محذوف"

const val InventoryCategoryPurged = "محذوف نهائيًا"

/**
 * Prefers a sales-enabled warehouse marked default for sales; otherwise takes the first
 * sales-enabled one, and returns null when none allow sales.
 */
fun List<WarehouseDefinition>.salesWarehouse(): WarehouseDefinition? = firstOrNull { it.allowsSales && it.defaultForSales } ?: firstOrNull { it.allowsSales }

fun List<WarehouseDefinition>.purchaseWarehouse(): WarehouseDefinition? = firstOrNull { it.allowsPurchases && it.defaultForPurchases } ?: firstOrNull { it.allowsPurchases }
