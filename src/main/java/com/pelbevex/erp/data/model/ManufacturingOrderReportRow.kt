/*
 * Holds one manufacturing order with its bill-of-materials unit cost and cost elements, and sums
 * them into standard and actual unit costs.
 */
package com.pelbevex.erp.data.model

data class ManufacturingOrderReportRow(
    val order: ManufacturingOrder,
    val bomUnitCost: Double,
    val costElementStandard: Double,
    val costElementActual: Double,
) {
    val calculatedStandardUnitCost: Double
        get() = bomUnitCost + costElementStandard

    val calculatedActualUnitCost: Double
        get() = bomUnitCost + costElementActual
}
