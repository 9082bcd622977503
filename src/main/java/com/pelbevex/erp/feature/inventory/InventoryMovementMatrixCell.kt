/*
 * Accumulates the quantities and values of incoming, outgoing and return movements, with derived
 * net figures and field-by-field addition.
 */
package com.pelbevex.erp.feature.inventory

data class InventoryMovementMatrixCell(
    var incomingQty: Double = 0.0,
    var outgoingQty: Double = 0.0,
    var returnQty: Double = 0.0,
    var incomingValue: Double = 0.0,
    var outgoingValue: Double = 0.0,
    var returnValue: Double = 0.0
) {
    /**
     * Returns add to stock: in 10, out 4 and returns 1 gives a net of 7.
     */
    val netQty: Double get() = incomingQty - outgoingQty + returnQty
    /**
     * The same rule applied to values.
     */
    val netValue: Double get() = incomingValue - outgoingValue + returnValue

    /**
     * Builds a new cell that sums each field, leaving both operands unchanged even though their
     * fields are var.
     */
    fun add(other: InventoryMovementMatrixCell) = InventoryMovementMatrixCell(
        incomingQty + other.incomingQty,
        outgoingQty + other.outgoingQty,
        returnQty + other.returnQty,
        incomingValue + other.incomingValue,
        outgoingValue + other.outgoingValue,
        returnValue + other.returnValue
    )
}
