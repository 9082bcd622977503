/*
 * One movement row whose matrix cells are keyed by string, carrying quantity, cost and optional
 * trace data.
 */
package com.pelbevex.erp.feature.inventory

internal data class InventoryMovementMatrixOperation(
        val key: String,
        val date: String,
        val kind: InventoryMovementOperationKind,
        val branch: String,
        val quantity: Double,
        val unitCost: Double,
        val costValue: Double,
        val cells: Map<String, InventoryMovementMatrixCell>,
        val trace: InventoryTrace = InventoryTrace()
) {
    val total: InventoryMovementMatrixCell
        get() {
            // Each read refolds all cells from an empty cell, so an empty map yields the default
            // cell.
            var total = InventoryMovementMatrixCell()
            cells.values.forEach { total = total.add(it) }
            return total
        }
}
