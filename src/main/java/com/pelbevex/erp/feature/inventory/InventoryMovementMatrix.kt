/*
 * Movement cells keyed by string, alongside branch and operation lists.
 */
package com.pelbevex.erp.feature.inventory

internal data class InventoryMovementMatrix(
    val branches: List<String>,
    val cells: Map<String, InventoryMovementMatrixCell>,
    val operations: List<InventoryMovementMatrixOperation>
) {
    /**
     * Recomputed on every access by folding each cell into a zero cell with add, so an empty map
     * yields all zeros.
     */
    val total: InventoryMovementMatrixCell
        get() = cells.values.fold(InventoryMovementMatrixCell()) { total, cell -> total.add(cell) }
}
