/*
 * One inventory ledger entry for a product in a warehouse; incoming gives the direction, and trace
 * defaults to a newly constructed InventoryTrace.
 */
package com.pelbevex.erp.feature.inventory

internal data class InventoryLedgerRow(
    val id: String,
    val date: String,
    val type: String,
    val productCode: String,
    val productName: String,
    val warehouse: String,
    val quantity: Double,
    val unitCost: Double,
    val totalCost: Double,
    val reference: String,
    val incoming: Boolean,
    val trace: InventoryTrace = InventoryTrace()
)
